/*
 * Adapter that is started by login with an f listener and parameter bundles, and also has a
 * separate abstract_ call.
 */
package com.google.android.gms.ads.a;

import android.content.Context;
import android.os.Bundle;

public interface e extends b {
    void login(Context context, f listener, Bundle mediationServerParameters, a targetingInfo, Bundle mediationAdapterSpecificParameters);
    void abstract_();
}
