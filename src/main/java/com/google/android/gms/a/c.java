/*
 * Action that is run with a delegate once one is available.
 */
package com.google.android.gms.a;

interface c {
    void login(a delegate);
}
