// Stands in for Play services' certificate data (com.google.android.gms.common.h), the base of the
// certificate entries ai and ak and of the tables in ag and al.
package com.google.android.gms.common;

import java.nio.charset.StandardCharsets;

abstract class h {
    private final byte[] bytes;

    h(byte[] bytes) {
        this.bytes = bytes;
    }

    /** The certificate's bytes; the subclasses give the full ones. */
    byte[] login() {
        return bytes;
    }

    /** The bytes of a certificate written as a string of one char per byte. */
    static byte[] login(String certificate) {
        return certificate.getBytes(StandardCharsets.ISO_8859_1);
    }
}
