// Stands in for Play services' banner size (com.google.android.gms.ads.d), which the banner
// mediation adapter's request takes; no member of it is used.
package com.google.android.gms.ads;

public final class d {
}
