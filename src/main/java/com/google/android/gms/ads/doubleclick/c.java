/*
 * Single-method callback whose login receives a b.
 */
package com.google.android.gms.ads.doubleclick;

public interface c {
    void login(b ad);
}
