/*
 * Builds the full bytes with userId() on the first login() call and holds them weakly, so they are
 * rebuilt after garbage collection.
 */
package com.google.android.gms.common;

import java.lang.ref.WeakReference;

/**
 * Computes its bytes on demand and keeps them only weakly referenced.
 */
abstract class ak extends h {
    /**
     * This shared empty reference makes the first lookup miss without a separate null check.
     */
    private static final WeakReference<byte[]> userId = new WeakReference<byte[]>(null);
    private WeakReference<byte[]> login = userId;

    ak(byte[] bytes)
    {
        super(bytes);
    }

    @Override
    byte[] login() {
        synchronized (this) {
            byte[] cachedBytes = login.get();
            if (cachedBytes == null) {
                cachedBytes = userId();
                login = new WeakReference<byte[]>(cachedBytes);
            }
            return cachedBytes;
        }
    }

    protected abstract byte[] userId();
}
