package com.google.android.gms.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class e extends Binder implements d {
    public e() {
        // Registering this descriptor lets asInterface() find this object through queryLocalInterface,
        // so callers in the same process get no proxy.
        this.attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
    }

    // Uses the local implementation when the binder lives in this process, otherwise wraps it in a proxy.
    public static d asInterface(IBinder binder) {
        if(binder == null) {
            return null;
        }
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
        // A local interface that is not a d is still wrapped in a proxy.
        return iInterface != null && iInterface instanceof d ? ((d)iInterface) : new f(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch(code) {
            // interface descriptor query
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.google.android.gms.dynamic.IObjectWrapper");
                return true;
            }
        }
        // Every other code goes to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
