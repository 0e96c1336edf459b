// Stands in for Google Play services' availability check (com.google.android.gms.common.GooglePlayServicesUtil).
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
    private static final String SERVICES_PACKAGE = "com.google.android.gms";
    /** Play services are installed. */
    private static final int SUCCESS = 0;
    /** Play services are not installed. */
    private static final int SERVICE_MISSING = 1;

    private GooglePlayServicesUtil() {
    }

    /** 0 when the Play services package is installed on the device, else a non-zero status. */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SERVICES_PACKAGE, 0);
            return SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }
}
