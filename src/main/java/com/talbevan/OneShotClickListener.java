/*
 * Passes a click to onClicked only while the flag is false, flipping it atomically. The flag stays
 * set until reset, and listeners that share one AtomicBoolean block each other.
 */
package com.talbevan;

import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OneShotClickListener implements View.OnClickListener {
    private final AtomicBoolean clicked;

    public OneShotClickListener(AtomicBoolean clicked) {
        this.clicked = clicked;
    }

    public void reset() {
        clicked.set(false);
    }

    public abstract void onClicked(View view);

    @Override
    public final void onClick(View view) {
        if (clicked.compareAndSet(false, true))
            onClicked(view);
    }
}
