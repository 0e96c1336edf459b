/*
 * Forwards ad events to an f listener. Each callback from AdListener or z passes the stored
 * adapter first, so the listener knows which adapter raised it.
 */
package com.google.a.a.a;

import com.google.android.gms.ads.a.f;
import com.google.android.gms.internal.z;

final class c extends com.google.android.gms.ads.AdListener implements z {
    final a  adapter;
    final f  listener;

    public c(a adapter, f listener)
    {
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    public void abstract_()
    {
        listener.abstract_(adapter);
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
