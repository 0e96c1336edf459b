// Stands in for Play services' ad-request constants (com.google.android.gms.internal.bh):
// login is the test-device id that stands for an emulator.
package com.google.android.gms.internal;

public final class bh {
    public static final String login = "emulator";

    private bh() {
    }
}
