// Stands in for Play services' connection result (com.google.android.gms.common.ConnectionResult),
// as its parcel creator a reads and writes it.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    /** The version of this parcelled form. */
    final int userId;
    private final int statusCode;
    private final PendingIntent resolution;

    public ConnectionResult(int versionCode, int statusCode, PendingIntent resolution) {
        this.userId = versionCode;
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    /** The status code. */
    public int login() {
        return statusCode;
    }

    /** What resolves the failure, or null. */
    public PendingIntent userId() {
        return resolution;
    }
}
