/*
 * Gets the device location and then keeps improving it from location updates. getLocation starts
 * from the last known network fix and swaps in the fix of the best enabled fine, no-cost provider
 * when isBetterLocation prefers it. It then registers for that provider's updates with no time or
 * distance limit. onLocationChanged keeps each better fix and, when the coordinates are in range,
 * stores it in the app and passes it to MeetActivity.sendLocation. After five callbacks the
 * updates drop to a slow schedule. requestStop waits three seconds before stopping, so cancelStop
 * can still call the stop off.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.net.ApiListener;
import com.talbevan.net.ApiTask;

public class LocationTracker implements LocationListener, ApiListener {

    private final LocationManager locationManager;
    private Location lastLocation;
    private String bestProvider;
    /**
     * Counts down the fast updates that are left. It is set only in getLocation, and when it
     * reaches zero the updates switch to the slow schedule.
     */
    private int updatesRemaining;
    /**
     * True from a successful registration in getLocation until stopTracking. requestStop and
     * cancelStop do nothing while it is false.
     */
    private volatile boolean tracking;
    volatile boolean stopRequested;

    public LocationTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean isValidLocation(Location loc) {
        double lat = loc.getLatitude();
        // Latitude has to lie within -90 to 90 and longitude within -180 to 180. A value exactly
        // on the edge counts as valid.
        if (lat > 90 || lat < -90) {
            return false;
        }
        double lng = loc.getLongitude();
        return !(lng > 180 || lng < -180);
    }

    private boolean isBetterLocation(Location newLocation, Location oldLocation) {
        if (oldLocation == null) {
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newLocation.getTime() - oldLocation.getTime();
        // A gap of more than 5000 ms decides the result on time alone. Only fixes within five
        // seconds of each other are compared by accuracy.
        boolean isSignificantlyNewer = timeDelta > 5000L;
        boolean isSignificantlyOlder = timeDelta < -5000L;
        boolean isNewer = timeDelta > 0;

        // If the new fix is more than five seconds newer, use it
        if (isSignificantlyNewer) {
            return true;
            // If the new fix is more than five seconds older, reject it
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - oldLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), oldLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        return isMoreAccurate || isNewer && !isLessAccurate ||
                isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public void requestStop() {
        if (tracking) {
            stopRequested = true;
            // new Handler() uses the calling thread's looper, so requestStop has to be called on a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is checked again when the delay ends, so a cancelStop within three
                    // seconds keeps tracking on.
                    if (stopRequested) {
                        stopTracking();
                    }
                }
            }, 3000L);
        }
    }

    public Location getLocation() {
        if (locationManager == null) {
            return null;
        }
        // The network fix is the starting point and may be null. In that case isBetterLocation
        // accepts any fix from the best provider.
        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setCostAllowed(false);
        // Passing true limits the choice to enabled providers. If none fits, no updates are
        // requested and tracking stays false.
        bestProvider = locationManager.getBestProvider(criteria, true);
        if (bestProvider != null) {
            Location providerLocation = locationManager.getLastKnownLocation(bestProvider);
            if (providerLocation != null && isBetterLocation(providerLocation, lastLocation)) {
                lastLocation = providerLocation;
            }
            // Five fast updates are taken before onLocationChanged switches to the slow schedule.
            updatesRemaining = 5;
            locationManager.requestLocationUpdates(bestProvider, 0, 0, this);
            tracking = true;
        }
        return lastLocation;
    }

    /**
     * Nothing is done with the result of the location upload, because every ApiListener callback
     * below is empty.
     */
    @Override
    public void onStart(ApiTask task) {
    }

    @Override
    public void onProgress(ApiTask task, int progress, int total) {
    }

    @Override
    public void onError(ApiTask task, int code, String message) {
    }

    @Override
    public void onError(ApiTask task, int code, int messageCode) {
    }

    @Override
    public void onSuccess(ApiTask task, ApiResponse response) {
    }

    @Override
    public void onFinished(ApiTask task) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix that is not better is dropped but still counts toward updatesRemaining below.
        if (location != null && isBetterLocation(location, lastLocation)) {
            lastLocation = location;
            // A better fix with out-of-range coordinates still becomes lastLocation, but it is not
            // stored in the app or sent.
            if (isValidLocation(lastLocation)) {
                MeetApp.getInstance().setLocation(lastLocation);
                MeetActivity.sendLocation(this, lastLocation.getLatitude(),lastLocation.getLongitude());
            }
        }
        if (updatesRemaining > 0) {
            --updatesRemaining;
            if (updatesRemaining == 0) {
                locationManager.removeUpdates(this);
                // Switches to at most one update every 600000 ms (ten minutes), and only after a
                // move of 1000 metres.
                locationManager.requestLocationUpdates(bestProvider, 600000L, 1000.0F, this);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void cancelStop() {
        if (tracking) {
            stopRequested = false;
        }
    }

    /**
     * Removes the updates right away, whether or not a delayed stop is waiting.
     */
    public void stopTracking() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            tracking = false;
        }
    }
}
