/*
 * Passes the first 25 bytes to the superclass and returns the whole array from login().
 */
package com.google.android.gms.common;

import java.util.Arrays;

class ai extends h {
    private final byte[] login;

    ai(byte[] bytes)
    {
        super(Arrays.copyOfRange(bytes, 0, 25));
        this.login = bytes;
    }

    @Override
    byte[] login() {
        return login;
    }
}
