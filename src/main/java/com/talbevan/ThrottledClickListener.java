/*
 * Forwards a click only when more than intervalMillis (500 by default) has passed since the last
 * forwarded click; dropped clicks do not move that window.
 */
package com.talbevan;

import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {
    private final int intervalMillis;
    private volatile long lastClickTime;

    public ThrottledClickListener() {
        this(500);
    }

    public ThrottledClickListener(int intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public abstract void onThrottledClick(View view);

    @Override
    public final void onClick(View view) {
        long now = System.currentTimeMillis();
        // After a forwarded click at 1000 with interval 500, a click at 1500 is dropped and one at
        // 1501 passes.
        if (now > lastClickTime + intervalMillis) {
            lastClickTime = now;
            onThrottledClick(view);
        }
    }
}
