/*
 * Subclasses call setContentView as usual, and the override wraps the layout in the drawer frame
 * only for logged-in screens. onResume and onPause register and clear this screen as MeetApp's
 * current activity and mark it resumed, and logged-in screens restart the long poll on resume.
 * Request progress runs through onTaskStarted and onTaskFinished, with one dialog per ApiTask in
 * taskDialogs. The protected on* methods are overridable hooks; their defaults update the session
 * counters, the side menu and the message popup.
 */
package com.talbevan.meet4u;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.PopupMessage;
import com.talbevan.meet4u.server.PopupNotice;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.PurchaseOption;
import com.talbevan.meet4u.server.ServerApi;
import com.talbevan.meet4u.server.ServerMessage;
import com.talbevan.meet4u.server.Tariff;
import com.talbevan.meet4u.server.auth.AppSettings;
import com.talbevan.net.ApiListener;
import com.talbevan.net.ApiTask;
import com.talbevan.util.Notifications;
import com.talbevan.widget.MessagePopup;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of every screen. A logged-in screen (the default) puts its layout into meet_activity, with
 * the toolbar and the side menu (MenuFragment) in a drawer; a pre-login screen (flag false) uses
 * its layout as it is. The base keeps the app's current activity up to date, shows a progress
 * dialog per request, hands long-poll events to the hooks below and forwards the lifecycle to the
 * Facebook session.
 */
public class MeetActivity extends AppCompatActivity {

    /** Request names; set by MeetApp at start-up. */
    public static String registrationRequest, loginRequest, fbLoginRequest;

    /**
     * Report causes sent with reportUser, one per item of R.array.report_reasons after its heading.
     */
    public static String[] contentCategories = new String[] {"spam", "fake", "photos", "messages", "underage", "other"};

    /** How long the in-app message popup stays, in ms. */
    private static final int MESSAGE_POPUP_DELAY = 5000;

    /**
     * Assigned in onCreate, as are userSession, sessionState and serverApi; all four are null
     * before that.
     */
    protected MeetApp app;
    protected UserSession userSession;
    protected SessionState sessionState;
    protected ServerApi serverApi;
    /** Shared click guard of the screen's one-shot listeners; cleared by resetMenu and on resume. */
    protected final AtomicBoolean clickGuard = new AtomicBoolean(false);
    /**
     * Stays null on pre-login screens, where showMessage anchors to the decor view instead.
     */
    protected Toolbar toolbar;

    /**
     * Fixed per instance at construction; the no-argument constructor passes true.
     */
    private final boolean loggedInScreen;
    /**
     * Consumed by the next onTaskStarted call, whichever request that is.
     */
    private boolean dialogSuppressed;
    /**
     * True from onResume to onPause; AfterLoginLauncher checks it before showing a dialog.
     */
    private boolean activityResumed;
    /**
     * drawerLayout and menuFragment are only set on logged-in screens, hence the null checks
     * wherever they are used.
     */
    private DrawerLayout drawerLayout;
    private MenuFragment menuFragment;
    /**
     * Keyed by task, so onTaskFinished closes exactly the dialog of the request that ended.
     */
    private final Map<ApiTask, Dialog> taskDialogs = new HashMap<ApiTask, Dialog>();

    /**
     * Android creates activities through the public no-argument constructor, which makes this a
     * logged-in screen.
     */
    public MeetActivity() {
        this(true);
    }

    /**
     * @param loggedInScreen true for a screen of the logged-in area (toolbar and side menu)
     */
    public MeetActivity(boolean loggedInScreen) {
        this.loggedInScreen = loggedInScreen;
    }

    public static void start(Context context, Class<? extends Activity> cls) {
        // The caller's context is used as given, and no intent flags are added.
        context.startActivity(new Intent(context, cls));
    }

    /**
     * Sends the device's coordinates as the user's location.
     */
    public static void sendLocation(ApiListener listener, double latitude, double longitude) {
        // A fresh ApiResponse receives the reply, and the listener gets the task's callbacks.
        ApiTask task = new ApiTask(listener, new ApiResponse());
        task.addParam("latitude", latitude);
        task.addParam("longitude", longitude);
        // Sent to LOC_UPDATE_URL on the app-wide HTTP session, independent of any screen.
        task.execute(MeetApp.getHttpSession(), ApiUrl.LOC_UPDATE_URL.toString());
    }

    /**
     * A count above 9 shows "9+"; zero hides the label.
     */
    public static void setCountText(TextView view, int count) {
        // 9 is the cap and View.GONE the visibility for zero, so 12 reads "9+" and 4 reads "4".
        UiUtils.setCountText(view, count, 9, View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = MeetApp.getInstance();
        // The stored session is loaded before the fields read it, so a screen started first after
        // a restart sees it too (restoreSession only loads what is not in memory yet).
        app.restoreSession();
        // These fields are set before super.onCreate because that call restores saved fragments,
        // which may read them through the activity.
        userSession = app.getUserSession();
        sessionState = app.getSessionState();
        serverApi = MeetApp.getServerApi();
        super.onCreate(savedInstanceState);
        app.getFacebookSession().onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Pre-login screens skip the wrapper, so toolbar, drawerLayout and menuFragment stay null.
        if (!loggedInScreen) {
            super.setContentView(layoutResID);
            return;
        }
        super.setContentView(R.layout.meet_activity);
        ViewGroup content = (ViewGroup) findViewById(R.id.content_frame);
        // Attached inside content_frame, so findViewById on the activity reaches the subclass's
        // views as usual.
        getLayoutInflater().inflate(layoutResID, content, true);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Both drawer descriptions use app_name.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Subclasses learn that the menu opened through onMenuOpened, which does nothing
                // by default.
                onMenuOpened();
            }
        };
        drawerLayout.addDrawerListener(toggle);
        // Makes the toolbar's menu icon match the drawer's current state.
        toggle.syncState();
        FragmentManager fm = getSupportFragmentManager();
        menuFragment = (MenuFragment) fm.findFragmentById(R.id.menu_frame);
        // After a recreation the fragment manager has already restored MenuFragment, so a new one
        // is added only when none is found.
        if (menuFragment == null) {
            menuFragment = new MenuFragment();
            fm.beginTransaction().replace(R.id.menu_frame, menuFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set right after super.onResume, so a delayed task checking isActivityResumed sees the
        // screen as live.
        activityResumed = true;
        // Back on this screen its one-shot listeners take a click again.
        clickGuard.set(false);
        // From here on MeetApp treats this as the screen in front, and GCMIntentService then skips
        // status-bar notifications.
        app.setActivity(this);
        app.getFacebookSession().onResume();
        if (loggedInScreen) {
            // Events that came while no screen was current are handed to this one, and the long
            // poll runs while a logged-in screen is shown.
            app.resetLongPoll();
            app.refreshLongPoll();
        }
    }

    @Override
    protected void onPause() {
        activityResumed = false;
        // Cleared only if this is still the current screen, so a pause never removes another
        // screen that became current.
        if (app.getActivity() == this) {
            app.setActivity(null);
        }
        app.getFacebookSession().onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        app.getFacebookSession().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Any progress dialog still open is dismissed, since a dialog left showing when its
        // activity is destroyed leaks its window.
        for (Dialog dialog : taskDialogs.values()) {
            dialog.dismiss();
        }
        taskDialogs.clear();
        app.getFacebookSession().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        app.getFacebookSession().onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches the Facebook session, so subclasses that override this must call
        // super to keep that.
        app.getFacebookSession().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // drawerLayout is null on pre-login screens, so back goes straight to onBackAction there.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            onBackAction();
        }
    }

    /**
     * Back on the root logged-in screen asks for the logout; elsewhere it closes the screen.
     */
    protected void onBackAction() {
        // isTaskRoot is true when this activity is the first one in its task, with no other screen
        // below it.
        if (loggedInScreen && isTaskRoot()) {
            showLogoutDialog();
        } else {
            super.onBackPressed();
        }
    }

    protected void showLogoutDialog() {
        // Finishes like a plain back press unless a subclass overrides it.
        super.onBackPressed();
    }

    protected void onMenuOpened() {
    }

    /**
     * The next request started on this screen shows no progress dialog.
     */
    public void suppressDialog() {
        dialogSuppressed = true;
    }

    public void onTaskStarted(ApiTask task) {
        if (dialogSuppressed) {
            // Cleared before returning, so only this one request goes without a dialog.
            dialogSuppressed = false;
            return;
        }
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_dialog);
        // Stored before the watcher starts, so onTaskFinished finds it even if the task ends right
        // away.
        taskDialogs.put(task, dialog);
        new TimeoutDialogWatcher(dialog, task).start();
    }

    public void onTaskFinished(ApiTask task) {
        // A suppressed request has no entry, so remove returns null for it.
        Dialog dialog = taskDialogs.remove(task);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Closes every progress dialog of this screen.
     */
    void dismissTaskDialogs() {
        // The same cleanup as onDestroy, usable while the screen stays open.
        for (Dialog dialog : taskDialogs.values()) {
            dialog.dismiss();
        }
        taskDialogs.clear();
    }

    public boolean isNetworkConnected() {
        NetworkInfo netInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // Only the CONNECTED state counts; CONNECTING, or no active network at all (null), gives
        // false.
        return netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * false shows the warning that the connection was lost.
     */
    public void setConnected(boolean connected) {
        // true does nothing, since there is no dialog to close.
        if (!connected) {
            new NoInternetDialogListener(this, false).showDialog();
        }
    }

    /**
     * true offers the network settings, so the request can be tried again once connected.
     */
    public void setRetryAllowed(boolean retryAllowed) {
        // false shows nothing here.
        if (retryAllowed) {
            new NoInternetDialogListener(this, true).showDialog();
        }
    }

    public boolean isActivityResumed() {
        return activityResumed;
    }

    /**
     * Re-arms the click guards of the screen and of the side menu.
     */
    public void resetMenu() {
        // Unlike refreshMenu, this leaves the drawer as it is.
        clickGuard.set(false);
        if (menuFragment != null) {
            menuFragment.resetClickFlag();
        }
    }

    /**
     * The menu entry chosen is the screen already shown: the menu closes and takes clicks again.
     */
    public void refreshMenu() {
        clickGuard.set(false);
        if (menuFragment != null) {
            menuFragment.resetClickFlag();
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Redraws the side menu's counters, avatar and balance.
     */
    public void refreshSlideMenu() {
        // getView is null before the menu's view exists or after it is destroyed, so nothing is
        // redrawn then.
        if (menuFragment != null && menuFragment.getView() != null) {
            menuFragment.updateViews();
        }
    }

    public AppSettings createAppSettings(boolean registering, String login, String password) {
        // The registering flag goes to AppSettings unchanged; the remaining fields describe the
        // device and the app.
        AppSettings settings = new AppSettings(registering);
        settings.setUsername(login);
        settings.setPassword(password);
        // The app's hash secret is used as the salt.
        settings.setSalt(app.getHashSecret());
        settings.setUid(app.getOrCreateUid());
        settings.setUserAgent(MeetApp.getUserAgent());
        settings.setAppLocale(MeetApp.getLanguageCode());
        settings.setLocale(Locale.getDefault().toString());
        settings.setAppPackage(MeetApp.getAppPackageName());
        settings.setPlatform("android");
        settings.setOsVersion(Build.VERSION.RELEASE);
        settings.setBuildId(Build.ID);
        String deviceId = app.getImei();
        settings.setImei(deviceId);
        // The ANDROID_ID goes in as udid, next to the IMEI from MeetApp.
        settings.setUdid(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        settings.setPartner(app.getMarketReferrer());
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        settings.setNetworkOperator(tm.getNetworkOperatorName());
        DisplayMetrics metrics = UiUtils.getDisplayMetrics(this);
        // Screen size in physical pixels, taken from UiUtils.getDisplayMetrics.
        settings.setScreenWidth(metrics.widthPixels);
        settings.setScreenHeight(metrics.heightPixels);
        return settings;
    }

    /**
     * A new chat message: the unread count is updated and the message shown in a popup.
     */
    protected void onServerMessage(ServerMessage message) {
        // The server's unread count replaces the local one, whereas onBuzz adds to its count.
        userSession.setUnreadMessages(message.getUnreadCount());
        refreshSlideMenu();
        // A null contact gives a popup with no picture and no tap action.
        showMessage(message.getContact(), message.getMessage().getText());
    }

    /**
     * A notice from the server or about a contact: its text, or else the contact's name; with
     * neither, no popup.
     */
    protected void onNotification(ServerMessage message) {
        Profile contact = message.getContact();
        String text = message.getMessageText();
        // Empty text with a known contact shows the contact's user name, and the menu is refreshed
        // either way.
        if (!TextUtils.isEmpty(text)) {
            showMessage(contact, text);
        } else if (contact != null) {
            showMessage(contact, contact.getUserName());
        }
        refreshSlideMenu();
    }

    protected void onPopup(PopupMessage message) {
        PopupMessageDialog.show(this, message);
    }

    /**
     * A notice about a contact: shown with the contact's picture when the profile is known here.
     */
    protected void onPopupNotice(PopupNotice notice) {
        // Only profiles already held in sessionState are found, so an unknown id shows no popup.
        Profile contact = sessionState.getProfileById(notice.getContactId());
        if (contact != null) {
            showMessage(contact, contact.getUserName());
        }
        refreshSlideMenu();
    }

    protected void onBuzz(int buzzCount) {
        // Added to the session's notification count rather than replacing it.
        userSession.addNotificationCount(buzzCount);
        refreshSlideMenu();
    }

    protected void onChatRead(long contactId) {
        // Routed to onContactChanged, so a subclass handles both events through one override.
        onContactChanged(contactId);
    }

    protected void onContactChanged(long contactId) {
    }

    /**
     * Shows text in the in-app popup with the contact's picture; a tap opens the chat with them.
     */
    public void showMessage(final Profile contact, String text) {
        MessagePopup popup = new MessagePopup(this);
        popup.setMessage(text);
        popup.setShowDelay(MESSAGE_POPUP_DELAY);
        if (contact != null) {
            UiUtils.loadImage(popup.getIcon(), contact.getAvatarUrl());
            // The tap handler is attached only with a contact, so a text-only popup does nothing
            // on tap.
            popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserActivity.start(MeetActivity.this, contact, ProfileAction.CHAT, false);
                }
            });
        }
        // Pre-login screens have no toolbar, so there the popup anchors to the decor view.
        popup.show(toolbar != null ? toolbar : getWindow().getDecorView());
    }

    /**
     * True while the own profile is on the ad-supported tariff without an active subscription, so
     * sending goes through the subscription offer first.
     */
    public boolean isPromoPending() {
        Profile profile = userSession.getProfile();
        // No profile or no tariff plan means no promo.
        Tariff tariff = profile != null ? profile.getTariffPlan() : null;
        return tariff != null && tariff.isAdmobTariff() && !tariff.isActive();
    }

    public void showPromo(BillingManager billingManager, Profile contact) {
        TariffDialog dialog = new TariffDialog(this, billingManager);
        dialog.bindProfile(contact);
        dialog.show();
    }

    public void uploadPhoto(Uri uri) {
        // The upload runs through MeetApp's shared upload manager with this screen's serverApi.
        MeetApp.getPhotoUploadManager().startUpload(serverApi, uri);
    }

    /**
     * Starts location updates when a location provider is on, otherwise offers the location
     * settings.
     */
    protected void checkLocation() {
        if (isLocationEnabled()) {
            // The last known position is kept at once, as a new fix is.
            Location location = MeetApp.getLocationTracker().getLocation();
            // With no fix yet, getLocation returns null and the stored location stays as it was.
            if (location != null) {
                app.setLocation(location);
            }
        } else {
            showNoLocationDialog();
        }
    }

	boolean isLocationEnabled() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Either the GPS or the network provider is enough; others, such as the passive one, are
		// not checked.
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	void showNoLocationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.no_gps_title);
		builder.setMessage(R.string.no_gps);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Nothing waits for a result, so a change made in settings is only seen the next
				// time checkLocation runs.
				startActivity(intent);
			}
		});
		// A null listener makes No simply close the dialog.
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

    protected void clearNotifications() {
        // Cancels every notification of this app, including those posted by GCMIntentService.
        Notifications.cancelAll(this);
    }

    protected void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text,
                "https://play.google.com/store/apps/details?id=" + getPackageName()));
        // The chooser lets the user pick the sharing app each time.
        startActivity(Intent.createChooser(intent, getString(R.string.label_share)));
    }

    protected int dpToPx(int dp) {
        return UiUtils.dpToPx(getResources(), dp);
    }

    protected void logDebug(String message) {
        Log.d(MeetApp.TAG, message);
    }

    protected void logError(String tag, Throwable e) {
        // String.valueOf turns a null exception message into "null" before logging.
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    protected void showMessageDialog(int titleRes, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleRes);
        builder.setMessage(message);
        // With a null listener, OK only closes the dialog.
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.show();
    }

    /**
     * Fills the container with one row per option; the row's button has the id money, carries the
     * option as its tag and reports clicks to the listener.
     */
    protected void showPrices(List<? extends PurchaseOption> options, ViewGroup container, View.OnClickListener listener) {
        container.removeAllViews();
        for (PurchaseOption option : options) {
            View row = getLayoutInflater().inflate(R.layout.points_price_item, container, false);
            ((TextView) row.findViewById(R.id.points)).setText(getResources().getString(R.string.points, option.getPoints()));
            row.findViewById(R.id.bonus).setVisibility(View.GONE);
            Button button = (Button) row.findViewById(R.id.price);
            button.setText(option.getCost());
            // Every price button gets the id money, so the listener recognises a price click by id
            // and reads the chosen option from the tag.
            button.setId(R.id.money);
            button.setTag(option);
            button.setOnClickListener(listener);
            container.addView(row);
        }
    }

    protected String getPhoneNumber() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns what TelephonyManager reports, which may be null or empty when the number is
        // unknown.
        return tm.getLine1Number();
    }
}
