/*
 * Builds a fixed two-element array, each element an anonymous ak subclass created from h.login("")
 * whose userId() override returns a byte array from h.login("").
 */
package com.google.android.gms.common;

final class al {

    // Fixed entries, each also supplying its bytes through userId().
    static final h[] login = {
            new ak(h.login("")) {
                @Override
                protected byte[] userId() {
                    // Calls h.login anew on every userId() call instead of keeping the value
                    // passed to the constructor.
                    return h.login("");
                }
            },
            new ak(h.login("")) {
                @Override
                protected byte[] userId() {
                    return h.login("");
                }
            }};


}
