/*
 * Drives one ImageView through a recording: start shows it and runs its animation, stop halts it,
 * and reset also rewinds a frame animation to its first frame.
 */
package com.talbevan.meet4u;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * Animates the voice recorder's indicator image while a recording runs: a frame animation runs
 * its frames, any other image blinks.
 */
public class RecordingIndicator {

	private final ImageView animView;

	public RecordingIndicator(ImageView animView) {
		this.animView = animView;
	}

	public void start() {
		animView.setVisibility(View.VISIBLE);
		Drawable drawable = animView.getDrawable();
		// The drawable's own frame animation is used when it has one; otherwise the
		// R.anim.cycled_fade view animation is loaded and started on the view.
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).start();
		} else {
			Animation blink = AnimationUtils.loadAnimation(animView.getContext(), R.anim.cycled_fade);
			animView.startAnimation(blink);
		}
	}

	public void stop() {
		Drawable drawable = animView.getDrawable();
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).stop();
		}
		// Cleared in both cases so a blink begun by start ends here; stop leaves the view visible.
		animView.clearAnimation();
	}

	/**
	 * Back to the idle look: no animation, first frame.
	 */
	public void reset() {
		stop();
		Drawable drawable = animView.getDrawable();
		// Only a frame animation has a first frame to return to; a blinking image needs nothing
		// beyond stop.
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).selectDrawable(0);
		}
	}
}
