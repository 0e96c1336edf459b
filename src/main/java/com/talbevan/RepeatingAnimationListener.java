/*
 * Restarts the animation on the same view each time it ends, until repeatCount plays have
 * finished, or forever when repeatCount is -1. With a positive delayMillis it applies visibility
 * first and waits that long before each restart.
 */
package com.talbevan;

import android.view.View;
import android.view.animation.Animation;

public class RepeatingAnimationListener implements Animation.AnimationListener {
    private final int repeatCount;
    private final long delayMillis;
    private final int visibility;
    private int playCount;
    final View view;

    public RepeatingAnimationListener(View view, int repeatCount, long delayMillis, int visibility) {
        this.view = view;
        this.repeatCount = repeatCount;
        this.delayMillis = delayMillis;
        this.visibility = visibility;

        playCount = 0;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(final Animation animation) {

        playCount++;
        // playCount counts finished plays, including the first one, which the caller started. With
        // repeatCount 3 the animation restarts after plays 1 and 2 and stops after 3; a
        // repeatCount of 0 or 1 means it never restarts.
        if (playCount < repeatCount || repeatCount == -1) {
            if (delayMillis > 0) {
                view.setVisibility(visibility);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.startAnimation(animation);
                    }
                }, delayMillis);
            } else {
                view.startAnimation(animation);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
