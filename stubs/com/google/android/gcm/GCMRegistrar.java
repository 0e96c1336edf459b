// Stands in for the GCM client helper (com.google.android.gcm.GCMRegistrar). Push needs the
// device's Google services framework; where it is missing (as under Robolectric) the device
// check fails with UnsupportedOperationException, as the caller expects.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar {
    static final String FRAMEWORK_PACKAGE = "com.google.android.gsf";
    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException when the device can't receive push. */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(FRAMEWORK_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + FRAMEWORK_PACKAGE);
        }
    }

    /**
     * Asks the device's push service to register this app for the given senders; the answer comes
     * back as a broadcast that GCMBroadcastReceiver hands to the app's GCMIntentService.
     */
    public static void register(Context context, String... senderIds) {
        // The library's register does not check the device itself; here it throws when the
        // framework package is missing.
        checkDevice(context);
        Intent intent = new Intent(ACTION_REGISTER);
        intent.setPackage(FRAMEWORK_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }
}
