// Stands in for Google Play services' ad listener (com.google.android.gms.ads.AdListener), the base
// class of the app's banner listener and of the mediation bridges in com.google.a.a.a.
// Every callback does nothing until a subclass overrides it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public AdListener() {
    }

    /** An ad was loaded. */
    public void onAdLoaded() {
    }

    /** No ad was loaded; errorCode tells why. */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void abstract_() {
    }

    public void contactId() {
    }

    public void registration() {
    }

    public void userId() {
    }
}
