// Stands in for Play services' custom-rendered ad (com.google.android.gms.ads.doubleclick.b), which
// the custom-render listener c receives; no member of it is used.
package com.google.android.gms.ads.doubleclick;

public interface b {
}
