// Stands in for Google Play services' availability check (com.google.android.gms.common.GooglePlayServicesUtil).
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
    private static final String SERVICES_PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    /** ConnectionResult.SUCCESS (0) when the Play services package is installed on the device, else a non-zero status. */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only installation counts here; Play services also report outdated or disabled
            // packages as failures.
            context.getPackageManager().getPackageInfo(SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
