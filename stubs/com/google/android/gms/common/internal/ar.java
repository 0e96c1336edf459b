// Stands in for Play services' argument checks (com.google.android.gms.common.internal.ar).
package com.google.android.gms.common.internal;

public final class ar {
    private ar() {
    }

    /** Returns reference, or throws NullPointerException with the message when it is null. */
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
