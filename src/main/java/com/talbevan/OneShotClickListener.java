package com.talbevan;

import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs onClicked only for the first click until reset(). Listeners sharing one AtomicBoolean allow
 * a single click among all of them.
 */
public abstract class OneShotClickListener implements View.OnClickListener {
    private final AtomicBoolean armed;

    public OneShotClickListener(AtomicBoolean armed) {
        this.armed = armed;
    }

    public void reset() {
        armed.set(false);
    }

    public abstract void onClicked(View view);

    @Override
    public final void onClick(View view) {
        // The flag is set atomically, so two clicks arriving together cannot both pass.
        if (armed.compareAndSet(false, true))
            onClicked(view);
    }
}
