/*
 * Plays a two-step swap between two views. The first view animates while shown; when that
 * animation ends, the first is hidden and the second is shown and animated. Both loaded animations
 * report to this one listener.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class ViewFlipAnimator implements Animation.AnimationListener {
    private View firstView;
    private View secondView;

    private final Animation firstAnimation;
    private final Animation secondAnimation;

    public ViewFlipAnimator(Context context, int firstAnimationId, int secondAnimationId) {
        firstAnimation = AnimationUtils.loadAnimation(context, firstAnimationId);
        secondAnimation = AnimationUtils.loadAnimation(context, secondAnimationId);
        firstAnimation.setAnimationListener(this);
        secondAnimation.setAnimationListener(this);
    }

    /**
     * The views are stored for the end callback. A new flip() during a running animation replaces
     * them, so the pending callback swaps the new pair.
     */
    public void flip(View firstView, View secondView) {
        this.firstView = firstView;
        this.secondView = secondView;
        this.firstView.setVisibility(View.VISIBLE);
        this.secondView.setVisibility(View.GONE);
        firstView.startAnimation(firstAnimation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The second animation's end is ignored, which leaves the second view visible.
        if (animation == firstAnimation) {
            firstView.setVisibility(View.GONE);
            secondView.setVisibility(View.VISIBLE);
            secondView.startAnimation(secondAnimation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

}
