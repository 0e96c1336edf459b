package com.google.android.gms.a;

import android.os.IBinder;

class f implements d {
    private IBinder login;

    f(IBinder remote) {
        this.login = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.login;
    }
}
