/*
 * Callback that receives a newly created delegate of type T.
 */
package com.google.android.gms.a;

public interface h<T extends a> {
    void login(T delegate);
}
