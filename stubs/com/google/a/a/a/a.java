// Stands in for the Play services ad-mediation adapter (com.google.a.a.a.a): the adapter the bridges
// b and c hand to their mediation listeners. It serves both banners (ads.a.c) and interstitials (ads.a.e).
package com.google.a.a.a;

public abstract class a implements com.google.android.gms.ads.a.c, com.google.android.gms.ads.a.e {
}
