// Stands in for Google Play services' "services repairable" exception
// (com.google.android.gms.common.c, a checked exception).
package com.google.android.gms.common;

public class c extends Exception {
    public c(String message) {
        super(message);
    }
}
