/*
 * Three no-argument operations that the adapter interfaces c and e extend.
 */
package com.google.android.gms.ads.a;

public interface b {
    void login();
    void userId();
    void registration();
}
