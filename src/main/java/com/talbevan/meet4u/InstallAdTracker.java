/*
 * Sends one install report to an ad service on its own thread, with the package name, Android id
 * and referrer as URL-encoded query parameters.
 */
package com.talbevan.meet4u;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reports an app install to the ad network on a background thread.
 */
class InstallAdTracker implements Runnable {

    private final String packageName;
    private final String androidId;
    private final String referrer;

    public InstallAdTracker(String packageName, String androidId, String referrer) {
        this.packageName = packageName;
        this.androidId = androidId;
        this.referrer = referrer;
    }

    public void track() {
        // Each call starts a new thread, so two calls send two reports.
        new Thread(this).start();
    }

    @Override
    public void run() {
        String adUrl = "";
        try {
            adUrl = "https://ads.appia.com/installAd.jsp?" +
                    "packageName=" + URLEncoder.encode(packageName, "UTF-8") +
                    "&androidId=" + URLEncoder.encode(androidId, "UTF-8") +
                    "&referrer=" + URLEncoder.encode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(adUrl).openConnection();
            // Opening the input stream sends the request; the body is never read, and network
            // errors are dropped without notice.
            connection.getInputStream();
        } catch (IOException e) {
        } finally {
            // The connection is released whether or not the request worked.
            if (connection != null)
                connection.disconnect();
        }
    }
}
