// Stands in for Play services' dynamic-module lifecycle delegate (com.google.android.gms.a.a), the
// type the helper b holds and its pending actions c receive; no member of it is used.
package com.google.android.gms.a;

public interface a {
}
