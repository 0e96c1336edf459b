/*
 * A single abstract method, so an implementation can be a lambda or an anonymous class.
 */
package com.google.android.gms.ads.doubleclick;

public interface a {
    /**
     * Receives a name and its info as two strings.
     */
    void login(String name, String info);
}
