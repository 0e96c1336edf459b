/*
 * Runs the login flow for an activity, by password or through the Facebook session, and is the
 * listener for every API task it starts. loginWithPassword and loginFacebook store the settings in
 * the session state and post them to a login URL. A successful login response saves the session,
 * starts the two cached price downloads and the offer count upload, and sends the known location.
 * It may also open the flirts or location screen. onSuccess works out which task answered by
 * comparing it with loginTask, servicePricesTask and pointPricesTask, so these fields have to hold
 * the latest tasks.
 */
package com.talbevan.meet4u;

import android.location.Location;
import android.widget.Toast;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.AppConfig;
import com.talbevan.meet4u.server.ErrorCode;
import com.talbevan.meet4u.server.auth.AppSettings;
import com.talbevan.meet4u.server.response.BuyInfoResponse;
import com.talbevan.meet4u.server.response.LoginResponse;
import com.talbevan.meet4u.server.response.PriceListResponse;
import com.talbevan.net.ApiListener;
import com.talbevan.net.ApiTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController implements ApiListener {

    private MeetActivity activity;
    /**
     * When true, onStart passes the login task's start on to the activity.
     */
    private boolean notifyOnLogin;
    private CachedResponseTask servicePricesTask;
    private CachedResponseTask pointPricesTask;
    /**
     * Set to 1 by loginWithPassword and 2 by start. At 0, onLoginSuccess neither stores
     * credentials nor sets the Facebook flag.
     */
    private int mode;
    private boolean openFlirts;
    private ApiTask loginTask;
    /**
     * Counts retries after a -2 error. Both login methods reset it to zero.
     */
    private int retryCount;
    /**
     * Kept so that a retry posts to the same endpoint as the first attempt.
     */
    private ApiUrl requestUrl;
    private boolean logRegOnFail;

    public LoginController(MeetActivity activity,
                           boolean notifyOnLogin, boolean openFlirts, boolean logRegOnFail) {
        this.activity = activity;
        this.notifyOnLogin = notifyOnLogin;
        this.openFlirts = openFlirts;
        this.logRegOnFail = logRegOnFail;
    }

    /**
     * If the settings cannot be turned into JSON, nothing is sent and no callback follows.
     */
    private void sendRequest(AppSettings settings, ApiUrl url) {
        requestUrl = url;
        try {
            JSONObject params = settings.toJson();
            // A new task is made for every attempt, so loginTask always points at the latest one,
            // and handleResponse compares against it.
            loginTask = new ApiTask(this, new LoginResponse());
            loginTask.executeWithBody(MeetApp.getHttpSession(), requestUrl.toString(),
                    params.toString());
        } catch (JSONException ignore) {}
    }

    private void onLoginSuccess(LoginResponse response) {
        MeetApp app = MeetApp.getInstance();
        UserSession session = app.getUserSession();
        SessionState state = app.getSessionState();
        // The previous session state is cleared and the server slot that answered is kept before
        // the new response is stored.
        state.reset();
        app.saveServerSlot();
        session.setLoginResponse(response);
        SearchPreferences prefs = new SearchPreferences();
        // The search preferences are rebuilt from the app and the profile that setLoginResponse
        // just stored.
        prefs.load(app, session.getProfile());
        session.setSearchPreferences(prefs);
        // A password login copies the login and password into the app and then removes the
        // settings from the session state.
        if (mode == 1) {
            AppSettings settings = state.getAppSettings();
            if (settings != null) {
                app.setLogin(settings.getLogin());
                app.setPassword(settings.getPassword());
                app.setFbLogin(false);
                state.setAppSettings(null);
            }
        } else if (mode == 2) {
            app.setFbLogin(true);
        }
        // The session is saved before the long poll restarts and before any follow-up request is
        // sent.
        app.saveSession();
        app.restartLongPoll();
        AppConfig config = response.getConfig();
        // The server's version strings become the cache keys, so each price file is downloaded
        // again only when its version changes.
        requestServicePrices(config.getPriceListVersion());
        requestPointPrices(config.getProductsVersion());
        PurchaseSender.sendPending();
        Location loc = app.getLocation();
        // If a location is known, it is sent and flirts may open. If not, a webmoney config opens
        // location selection first.
        if (loc != null) {
            MeetActivity.sendLocation(this, loc.getLatitude(), loc.getLongitude());
            if (openFlirts) {
                FlirtsActivity.open(activity, true, true);
            }
        } else if (openFlirts) {
            if (config.isWebmoney()) {
                SelectLocationActivity.start(activity);
            } else {
                FlirtsActivity.open(activity, true, true);
            }
        }
        OfferWallManager offerWallManager = session.getOfferWallManager();
        sendOfferCount(offerWallManager.getProvider(), offerWallManager.getProviderFlag());
        finishLogin();
    }

    private void sendOfferCount(String provider, int count) {
        // The reply also comes through onSuccess. handleResponse matches none of the stored tasks,
        // so only the menu reset and the login timestamp run for it.
        ApiTask task = new ApiTask(this, new ApiResponse());
        task.addParam("provider", provider);
        task.addParam("count", count);
        task.execute(MeetApp.getHttpSession(), ApiUrl.SET_NUM_OFFERS_URL.toString());
    }

    private void finishLogin() {
        // LogoActivity is told the login ended, while other activities only refresh their slide
        // menu.
        if (activity instanceof LogoActivity) {
            ((LogoActivity) activity).onLoginFinished();
        } else {
            activity.refreshSlideMenu();
        }
    }

    private void handleError(ApiTask task, ApiResponse response) {
        // Exactly one of maintenance, the login screen, captcha handling or a toast comes first.
        // After that, logRegOnFail can open the login screen, and finishLogin always runs.
        ErrorCode error = ErrorCode.fromCode(response.getCode());
        if (error == ErrorCode.UNDER_MAINTENANCE) {
            MaintenanceActivity.start(activity, R.string.under_maintenance);
        } else if (error == ErrorCode.NO_SESSION) {
            LogRegActivity.start(activity, false);
        } else if (!UiUtils.handleCaptcha(activity, response)) {
            Toast.makeText(activity, response.getMessage(), Toast.LENGTH_LONG).show();
        }
        if (logRegOnFail) {
            LogRegActivity.start(activity, false);
        }
        finishLogin();
    }

    private void requestPointPrices(String timestamp) {
        pointPricesTask = new CachedResponseTask(this, new BuyInfoResponse());
        pointPricesTask.setCacheKey(timestamp);
        pointPricesTask.setCacheFileName("json_pointPrices");
        pointPricesTask.execute(MeetApp.getHttpSession(), ApiUrl.POINTS_PRICE_URL.toString());
    }

    private void handleResponse(ApiTask task, ApiResponse response) {
        MeetApp app = MeetApp.getInstance();
        UserSession userSession = app.getUserSession();
        // The reply is matched to its task by object identity. A reply from any other task stores
        // nothing here.
        if (task == pointPricesTask) {
            userSession.setPurchaseOptions(((BuyInfoResponse) response).getOptions());
        } else if (task == servicePricesTask) {
            userSession.setPriceList((PriceListResponse) response);
        } else if (task == loginTask) {
            // The app session is reset before onLoginSuccess stores the new response.
            app.resetSession();
            onLoginSuccess((LoginResponse) response);
        }
    }

    private void requestServicePrices(String timestamp) {
        servicePricesTask = new CachedResponseTask(this, new PriceListResponse());
        servicePricesTask.setCacheKey(timestamp);
        servicePricesTask.setCacheFileName("json_servicePrices");
        servicePricesTask.execute(MeetApp.getHttpSession(), ApiUrl.PAYMENT_SERVICE_PRICES_URL.toString());
    }

    /**
     * Marks this as a Facebook login, clears the user session and hands this controller to the
     * Facebook session.
     */
    public void start() {
        mode = 2;
        MeetApp app = MeetApp.getInstance();
        app.getUserSession().reset();
        app.getFacebookSession().start(activity, this);
    }

    @Override
    public void onStart(ApiTask task) {
        // Only the login task is reported as started, while onFinished forwards every task.
        if (notifyOnLogin && task == loginTask) {
            activity.onTaskStarted(task);
        }
    }

    @Override
    public void onProgress(ApiTask task, int progress, int total) {}

    @Override
    public void onError(ApiTask task, int code, String message) {
        MeetApp app = MeetApp.getInstance();
        // Errors are handled only while this controller's activity is the app's current activity.
        if (activity != null && activity == app.getActivity()) {
            if (activity.isNetworkConnected()) {
                // A -2 error on login with stored settings is retried up to 5 times, each after the
                // failing server slot is marked and the next one taken. Other errors open the maintenance screen when connected;
                // without a connection the activity allows a retry.
                if (task == loginTask && code == -2 && retryCount < 5) {
                    //Retry login
                    AppSettings settings = app.getSessionState().getAppSettings();
                    if (settings != null) {
                        ++retryCount;
                        // The failing server slot is marked used, and the next slot is chosen
                        // before the request is sent again.
                        app.markServerSlotUsed();
                        app.nextServerSlot();
                        sendRequest(settings, requestUrl);
                        return;
                    }
                }
                // This is reached for every other error, and also when the retries are used up or
                // no settings are stored.
                MaintenanceActivity.start(activity, R.string.under_maintenance);
            } else {
                activity.setRetryAllowed(true);
            }
        }
    }

    /**
     * messageCode is the string resource of the message.
     */
    @Override
    public void onError(ApiTask task, int code, int messageCode) {
        // The resource id is turned into text, and the error is handled by the string version.
        onError(task, code, activity.getString(messageCode));
    }

    @Override
    public void onSuccess(ApiTask task, ApiResponse response) {
        // The loader is hidden only for the login reply, and this happens before the error check.
        if (task == loginTask) {
            MeetApp.getInstance().hideLoader();
        }
        MeetActivity currentActivity = MeetApp.getInstance().getActivity();
        if (currentActivity != null) {
            currentActivity.resetMenu();
        }
        if (response.isError()) {
            handleError(task, response);
        } else {
            // The login timestamp is updated on a successful reply from any task, including the
            // price tasks.
            MeetApp.getInstance().getUserSession().setLoginTimestamp(System.currentTimeMillis());
            handleResponse(task, response);
        }
    }

    @Override
    public void onFinished(ApiTask task) {
        activity.onTaskFinished(task);
    }

    public void loginFacebook(String token) {
        // No login or password is passed for a Facebook login. The access token is set afterwards
        // instead.
        AppSettings settings = activity.createAppSettings(false, null, null);
        settings.setFbAccessToken(token);
        MeetApp.getInstance().getSessionState().setAppSettings(settings);
        retryCount = 0;
        sendRequest(settings, ApiUrl.LOGIN_FB_URL);
    }

    public void loginWithPassword(String login, String password) {
        mode = 1;
        MeetApp app = MeetApp.getInstance();
        app.getUserSession().reset();
        AppSettings settings = activity.createAppSettings(false,
                login, password);
        app.getSessionState().setAppSettings(settings);
        retryCount = 0;
        sendRequest(settings, ApiUrl.LOGIN_URL);
    }

    /**
     * For a failure reported from outside: it opens the login screen if that was requested, then
     * ends the flow like a normal login.
     */
    public void onLoginFailed() {
        if (logRegOnFail) {
            LogRegActivity.start(activity, false);
        }
        finishLogin();
    }
}
