// Stands in for Play services' analytics parameter names (com.google.android.gms.analytics.ba):
// the keys of custom metrics and dimensions.
package com.google.android.gms.analytics;

public final class ba {
    private ba() {
    }

    /** Key of custom metric number index. */
    public static String id(int index) {
        return "cm" + index;
    }

    /** Key of custom dimension number index. */
    public static String abstract_(int index) {
        return "cd" + index;
    }
}
