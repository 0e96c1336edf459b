package com.google.a.a.a;

import com.google.android.gms.ads.a.d;
import com.google.android.gms.internal.z;

/**
 * Forwards each callback to the listener with the adapter stored at construction, so the listener
 * never receives this wrapper itself.
 */
final class b extends com.google.android.gms.ads.AdListener implements z {
    final a  login;
    final d    userId;

    public b(a adapter, d listener)
    {
        this.login = adapter;
        this.userId = listener;
    }

    @Override
    public void abstract_()
    {
        // The listener method here is abstract__2, not a method of the same name.
        userId.abstract__2(login);
    }

    @Override
    public void contactId() {
	userId.contactId(login);
    }

    @Override
    public void onAdLoaded() {
	userId.login(login);
    }

    @Override
    public void onAdFailedToLoad(int error) {
	userId.login(login, error);
    }

    @Override
    public void registration() {
	userId.registration(login);
    }

    @Override
    public void userId() {
	userId.userId(login);
    }
}
