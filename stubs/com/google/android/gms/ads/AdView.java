// Stands in for Google Play services' banner view (com.google.android.gms.ads.AdView).
// No ad network is reached here: a load request is answered "no ad to show" on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    /** The answer an ad server gives when it has no ad for the request. */
    private static final int ERROR_NO_FILL = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** Asks for an ad; the listener hears on the main thread that none was served. */
    public void loadAd(AdRequest request) {
        // Play services' AdView fetches an ad over the network; this stub never does, and a
        // listener always hears no fill (3).
        final AdListener listener = adListener;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToLoad(ERROR_NO_FILL);
                }
            });
        }
    }

    /** Drops the listener and any answer still on its way. */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        adListener = null;
    }

    /** No ad is shown, so nothing refreshes. */
    public void pause() {
    }

    /** No ad is shown, so nothing refreshes. */
    public void resume() {
    }
}
