// Stands in for Google Play services' analytics tracker (com.google.android.gms.analytics.Tracker).
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** The screen the following hits belong to. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Would send the hit to the tracker's property; the stand-in sends nothing anywhere. */
    public void send(Map<String, String> hit) {
    }
}
