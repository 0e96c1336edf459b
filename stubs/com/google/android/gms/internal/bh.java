// Stands in for Play services' ad-request constants (com.google.android.gms.internal.bh):
// DEVICE_ID_EMULATOR is the test-device id that stands for an emulator.
package com.google.android.gms.internal;

public final class bh {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private bh() {
    }
}
