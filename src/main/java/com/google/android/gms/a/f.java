/*
 * Presents a remote binder as a d and returns that binder from asBinder.
 */
package com.google.android.gms.a;

import android.os.IBinder;

class f implements d {
    private IBinder remote;

    f(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }
}
