/*
 * Listener for events from a c adapter; the two-argument login also carries an error code.
 */
package com.google.android.gms.ads.a;

public interface d {
    void login(c adapter);
    void contactId(c adapter);
    void login(c adapter, int errorCode);
    void abstract__2(c adapter);
    void registration(c adapter);
    void userId(c adapter);
}
