// Stands in for the Aarki offer-wall SDK's entry class (com.aarki.a).
// No offer server is reached: registration keeps the app key, ad id and user, and the offer wall
// has no offers (and pays no points).
package com.aarki;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class a {
    private static final String TAG = "Aarki";

    private static String appKey;
    private static String advertisingId;
    private static boolean limitAdTracking;
    private static String userId;

    private a() {
    }

    /** Registers the app with its key. */
    public static synchronized void register(Context context, String key) {
        appKey = key;
    }

    /** Sets the device's advertising id; may be called from any thread. */
    public static synchronized void setAdvertisingId(String adId, boolean limitTracking) {
        advertisingId = adId;
        limitAdTracking = limitTracking;
    }

    /** Sets the app's user id. */
    public static synchronized void setUserId(String user) {
        userId = user;
    }

    /** Shows the offer wall of a placement; listener would hear when it closes. */
    public static synchronized void showOffers(Activity activity, String placementId, Object listener) {
        Log.i(TAG, "No offers for user " + userId + " in placement " + placementId + " of app " + appKey
                + (limitAdTracking ? " (ad tracking limited)" : ""));
    }
}
