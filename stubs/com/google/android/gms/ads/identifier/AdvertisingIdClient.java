// Stands in for Google Play services' advertising id client
// (com.google.android.gms.ads.identifier.AdvertisingIdClient). The id lives in Play services;
// without them installed the lookup fails with com.google.android.gms.common.b, and with them
// installed there is still no id service to bind to here, which fails with an IOException.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public final class AdvertisingIdClient {
    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, com.google.android.gms.common.b, com.google.android.gms.common.c {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            throw new com.google.android.gms.common.b("Google Play services are not available: status " + status);
        }
        // With Play services present, the real client returns the device's advertising id; this
        // stub always throws here instead.
        throw new IOException("The advertising id service could not be reached");
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
