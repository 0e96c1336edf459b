package com.google.a.a.a;

import com.google.android.gms.ads.a.f;
import com.google.android.gms.internal.z;

/**
 * Forwards each callback to the listener with the stored adapter, so the listener never receives
 * this wrapper.
 */
final class c extends com.google.android.gms.ads.AdListener implements z {
    final a  login;
    final f  userId;

    public c(a adapter, f listener)
    {
        this.login = adapter;
        this.userId = listener;
    }

    @Override
    public void abstract_()
    {
        // Unlike b, the listener method here has the same name.
        userId.abstract_(login);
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
