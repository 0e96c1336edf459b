// Stands in for Play services' ad-click listener (com.google.android.gms.internal.z), which the
// mediation bridges implement; it declares nothing the bridges don't already have.
package com.google.android.gms.internal;

public interface z {
}
