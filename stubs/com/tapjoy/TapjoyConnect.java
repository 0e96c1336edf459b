// Stands in for the Tapjoy offer-wall SDK (com.tapjoy.TapjoyConnect). No offer server is reached:
// the connection keeps the app's ids and user, and the offer wall has no offers (and pays no points).
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
    private static final String TAG = "TapjoyConnect";
    private static TapjoyConnect instance;

    private final String appId;
    private String userId;

    private TapjoyConnect(String appId) {
        this.appId = appId;
    }

    public static synchronized void requestTapjoyConnect(Context context, String appId, String secretKey) {
        instance = new TapjoyConnect(appId);
    }

    /** The connection made by requestTapjoyConnect (one without an app id if none was requested). */
    public static synchronized TapjoyConnect getTapjoyConnectInstance() {
        if (instance == null) {
            instance = new TapjoyConnect(null);
        }
        return instance;
    }

    /** The app came to the front again: the connection's session goes on (nothing is reported). */
    public void appResume() {
        Log.i(TAG, "Session resumed for app " + appId);
    }

    public void setUserID(String userId) {
        this.userId = userId;
    }

    public void showOffersWithCurrencyID(String currencyId, boolean enableCurrencySelector) {
        // The Tapjoy SDK opens its offer wall screen here; this stub shows nothing and only logs.
        Log.i(TAG, "No offers for user " + userId + " of app " + appId + " in currency " + currencyId);
    }
}
