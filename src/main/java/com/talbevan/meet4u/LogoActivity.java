/*
 * Splash screen that fades in the logo, restores the saved session, starts tracking setup and
 * stores any pending section from the launch intent. It then waits for a network connection before
 * routing. Each onStart launches a background poller that checks connectivity every 500 ms and
 * posts to a Handler created on the main thread. Message 1 routes onward, and message 2 shows the
 * no-internet dialog at most once per poller run. The running, poller, handler and loginStarted
 * fields are volatile because the poller thread reads them while main-thread lifecycle callbacks
 * change them.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tapjoy.TapjoyConnect;
import com.talbevan.VisibilityAnimationListener;
import com.talbevan.util.Notifications;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.StringExtra;

import java.io.IOException;

public class LogoActivity extends MeetActivity implements DialogInterface.OnClickListener, Handler.Callback, Runnable {

    /**
     * Launch extra naming a section. onCreate passes its value to sessionState.setPendingSection.
     */
    public static final StringExtra targetExtra = new StringExtra("target");

    /**
     * Created in onCreate. Android runs onCreate before onStart, so the handler exists before any
     * poller tries to send through it.
     */
    private volatile Handler handler;
    /**
     * Cleared by onStop, by the dialog's negative button, and by the poller itself once it has
     * sent message 1.
     */
    private volatile boolean running;
    /** The latest poller; an older one stops at its next check. */
    private volatile Thread poller;
    /**
     * Keeps an existing session from starting auth twice. onLoginFinished() clears it.
     */
    private volatile boolean loginStarted;

    public LogoActivity() {
        super(false);
    }

    private void initTracking() {
        TapjoyConnect.requestTapjoyConnect(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
        initAarki();

    }

    private void initAarki() {
        com.aarki.a.register(this, "YOUR_AARKI_KEY");

        // The advertising id lookup runs on its own thread because getAdvertisingIdInfo blocks and
        // may not be called on the main thread. Every failure it can raise is only logged.
        Thread thread = new Thread() {
            @Override
            public void run() { //Do in thread
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(LogoActivity.this);
                    com.aarki.a.setAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                } catch (com.google.android.gms.common.b e) {
                    logError("AdId", e);
                } catch (com.google.android.gms.common.c e) {
                    logError("AdId", e);
                } catch (IllegalStateException e) {
                    logError("AdId", e);
                } catch (IOException ex) {
                    logError("AdId", ex);
                }
            }
        };
        thread.start();
    }

    @Override
    public boolean handleMessage(Message message) {
        // Runs on the main thread. Message 1 is sent once a connection is seen, and message 2 is
        // sent at most once per poller run while offline. Returning true marks the message as
        // handled.
        if (message.what == 1) {
            routeNext();
        } else if(message.what == 2) {
            showNoInternetDialog();
        }
        return true;
    }

    private void routeNext() {
        // Routing order: first a session where isFbLogin is true, then a saved email and password
        // pair, and otherwise the login/registration screen.
        boolean loggedIn = app.isFbLogin();
        String savedLogin = app.getLogin();
        String savedPassword = app.getPassword();

        if (loggedIn) {
            // routeNext can run again after a later onStart starts a new poller. The flag keeps
            // this branch from starting a second login until onLoginFinished clears it.
            if (!loginStarted) {
                UiUtils.startLogin(this, false, true, true);
                loginStarted = true;
            }
        } else if (savedLogin != null && savedPassword != null) {
            UiUtils.startLogin(this, savedLogin, savedPassword, false, true, true);
        } else {
            // With nothing stored, the splash hands off to LogRegActivity without a logout and
            // finishes itself.
            LogRegActivity.start(this, false);
            finish();
        }
    }

    protected void onLoginFinished() {
        // Clearing the guard before finishing lets a later routeNext start a login again.
        loginStarted = false;
        finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logo_activity);
        ImageView logoImage = (ImageView) ViewFinder.find(this, R.id.logo);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeInAnimation.setAnimationListener(new VisibilityAnimationListener(logoImage, View.VISIBLE));
        logoImage.startAnimation(fadeInAnimation);

        handler = new Handler(this);
        app.restoreSession();
        initTracking();
        Notifications.initNotifications(getApplicationContext());

        String target = targetExtra.get(getIntent());
        // Stored now so the choice of section survives the login that routing may start.
        sessionState.setPendingSection(target);
    }

    @Override protected void onResume() {
        super.onResume();
        TapjoyConnect.getTapjoyConnectInstance().appResume();
    }

    @Override protected void onStart() {
        super.onStart();
        // A new poller starts on each onStart. Because onStop clears running and a newer poller
        // replaces poller, the old loop exits within one 500 ms sleep.
        Thread thread = new Thread(this);
        poller = thread;
        running = true;
        thread.start();
    }

    @Override protected void onStop() {
        super.onStop();
        running = false;
    }

    @Override
    public void run() {
        boolean dialogRequested = false;
        // The loop keeps running until running turns false or a newer poller has replaced this
        // thread.
        while (running && poller == Thread.currentThread()) {
            try { Thread.sleep(500); } catch (InterruptedException e) { /* Nothing to do. */ }
            // Checking again after the sleep means a stop or a newer poller during the sleep sends
            // nothing.
            if (!running || poller != Thread.currentThread()) break;
            if (isNetworkConnected()) {
                handler.sendEmptyMessage(1);
                // Clearing running after the first successful check means routing happens once per
                // onStart, not on every later tick.
                running = false;
                break;
            } else if (!dialogRequested) {
                handler.sendEmptyMessage(2);
                dialogRequested = true;
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Platforms from Ice Cream Sandwich on open the Wi-Fi settings page, and older ones
            // open the wireless settings page. When the user comes back, onStart starts a new
            // poller, which routes onward once a connection exists.
            Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Settings.ACTION_WIFI_SETTINGS : Settings.ACTION_WIRELESS_SETTINGS);
            startActivity(intent);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            // Declining stops the poller and closes the splash without routing anywhere.
            running = false;
            finish();
        }
    }

    protected void showNoInternetDialog() {
        // The dialog is skipped when this activity is paused or finishing. It is not offered again
        // in the same poller run, because dialogRequested is already true.
        if (!isActivityResumed() || isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so the user can only leave it through one of the two
        // buttons handled in onClick.
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.no_internet_title);
        builder.setMessage(R.string.no_internet);
        builder.setPositiveButton(R.string.yes, this);
        builder.setNegativeButton(R.string.no, this);
        builder.show();
    }
}
