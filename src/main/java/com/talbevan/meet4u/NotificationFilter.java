/*
 * Checks whether a popup about a contact may show by looking at the app's current activity: only a
 * UserActivity showing that contact's profile id blocks it.
 */
package com.talbevan.meet4u;

/**
 * Decides whether a popup about a contact is shown: not while that contact's screen is the current
 * one, where the user already sees what the popup would tell.
 */
final class NotificationFilter {

	private NotificationFilter() {
	}

	static boolean isAllowed(long contactId) {
		MeetActivity activity = MeetApp.getInstance().getActivity();
		if (activity instanceof UserActivity) {
			UserActivity userActivity = (UserActivity) activity;
			// A UserActivity whose user is still null blocks nothing.
			return userActivity.user == null || userActivity.user.getProfileId() != contactId;
		}
		return true;
	}
}
