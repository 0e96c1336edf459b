/*
 * Shows the swipe tip layout and plays a background and a text animation on it. onCreateView must
 * run before loadAnimations, since the RepeatingAnimationListeners are built with bgView and
 * textView. setAnimating starts both animations 100 ms later, at most once per instance and only
 * while the fragment is visible; stopping clears them. removeSelf takes the fragment out through
 * its manager.
 */
package com.talbevan.meet4u;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.talbevan.RepeatingAnimationListener;
import com.talbevan.util.ViewFinder;

public class SwipeTipFragment extends Fragment {
	View bgView;
	View textView;
	Animation bgAnimation;
	Animation textAnimation;

	/**
	 * Never reset to false, so a setAnimating(true) after a stop does not start the animations
	 * again.
	 */
	private boolean animationStarted;

	public void loadAnimations() {
		bgAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.swipe_bg);
		textAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.swipe_text);

		bgAnimation.setAnimationListener(new RepeatingAnimationListener(bgView,
				3, 750, View.INVISIBLE));
		textAnimation.setAnimationListener(new RepeatingAnimationListener(
				textView, 3, 750, View.INVISIBLE));
	}

	public void setAnimating(boolean animate) {
		if (isVisible()) {
			if (animate && !animationStarted) {
				animationStarted = true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Each animation is null until loadAnimations has run, and is then
						// skipped.
						if (bgAnimation != null) {
							bgView.startAnimation(bgAnimation);
						}
						if (textAnimation != null) {
							textView.startAnimation(textAnimation);
						}
					}
				}, 100);
			} else if (!animate) {
				bgView.clearAnimation();
				textView.clearAnimation();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.swipe_tip, container, false);
		bgView = ViewFinder.find(view, R.id.swipe_tip_bg);
		textView = ViewFinder.find(view, R.id.swipe_tip_text);
		return view;
	}

	public void removeSelf() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.remove(this);
		transaction.commit();
	}
}
