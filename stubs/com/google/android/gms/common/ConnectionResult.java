// Stands in for Play services' connection result (com.google.android.gms.common.ConnectionResult),
// as its parcel creator a reads and writes it.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    /** Play services are installed. */
    public static final int SUCCESS = 0;
    /** Play services are not installed. */
    public static final int SERVICE_MISSING = 1;

    /** The version of this parcelled form. */
    final int versionCode;
    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int versionCode, int errorCode, PendingIntent resolution) {
        this.versionCode = versionCode;
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** What resolves the failure, or null. */
    public PendingIntent getResolution() {
        return resolution;
    }
}
