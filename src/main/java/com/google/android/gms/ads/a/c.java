/*
 * Adapter that is loaded with a d listener, an ad config, targeting data and parameter bundles,
 * and returns a View from contactId.
 */
package com.google.android.gms.ads.a;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public interface c extends b {
    View contactId();
    void login(Context context, d listener, Bundle mediationServerParameters, com.google.android.gms.ads.d adConfig, a targetingInfo, Bundle mediationAdapterSpecificParameters);
}
