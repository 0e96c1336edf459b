/*
 * afterCreate takes the tracker from the MeetApp singleton, names the screen after the activity's
 * simple class name and sends one screen-view hit built with no extra fields.
 */
package com.talbevan.meet4u;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Work done for a screen once its creation has finished: the screen view is reported to the
 * app's analytics tracker under the screen's class name.
 */
final class ActivityHooks {

	/**
	 * The class has only a static method, so no instances are made.
	 */
	private ActivityHooks() {
	}

	static void afterCreate(Activity activity) {
		Tracker tracker = MeetApp.getInstance().getAnalyticsTracker();
		tracker.setScreenName(activity.getClass().getSimpleName());
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
