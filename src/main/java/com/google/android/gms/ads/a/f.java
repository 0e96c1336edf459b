/*
 * Listener for events from an e adapter; it has the same shape as d, but with abstract_ in place
 * of abstract__2.
 */
package com.google.android.gms.ads.a;

public interface f {
    void login(e adapter);
    void contactId(e adapter);
    void login(e adapter, int errorCode);
    void abstract_(e adapter);
    void registration(e adapter);
    void userId(e adapter);
}
