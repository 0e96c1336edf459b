package com.google.android.gms.common;

/**
 * Entries whose full bytes are built only when first requested.
 */
final class ag {
    static final h[] login = new h[] {

        new ak(h.login("")) {
            @Override
            protected byte[] userId() {
                return h.login("");
            }
        },
        new ak(h.login("")) {
            @Override
            protected byte[] userId() {
                return h.login("");
            }
        }
    };
}
