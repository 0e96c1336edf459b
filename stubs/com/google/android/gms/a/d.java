// Stands in for Play services' object-wrapper binder interface (com.google.android.gms.a.d),
// implemented by the stub e and the proxy f.
package com.google.android.gms.a;

import android.os.IInterface;

public interface d extends IInterface {
}
