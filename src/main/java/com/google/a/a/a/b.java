/*
 * Forwards ad events to a d listener. Each callback from AdListener or z calls the matching
 * listener method and passes the stored adapter as its first argument, so the listener knows which
 * adapter fired.
 */
package com.google.a.a.a;

import com.google.android.gms.ads.a.d;
import com.google.android.gms.internal.z;

final class b extends com.google.android.gms.ads.AdListener implements z {
    final a  adapter;
    final d    listener;

    public b(a adapter, d listener)
    {
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    public void abstract_()
    {
        listener.abstract__2(adapter);
    }

    @Override
    public void contactId() {
	listener.contactId(adapter);
    }

    @Override
    public void onAdLoaded() {
	listener.login(adapter);
    }

    @Override
    public void onAdFailedToLoad(int error) {
	listener.login(adapter, error);
    }

    @Override
    public void registration() {
	listener.registration(adapter);
    }

    @Override
    public void userId() {
	listener.userId(adapter);
    }
}
