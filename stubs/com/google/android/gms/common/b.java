// Stands in for Google Play services' "services not available" exception
// (com.google.android.gms.common.b, a checked exception).
package com.google.android.gms.common;

public class b extends Exception {
    public b(String message) {
        super(message);
    }
}
