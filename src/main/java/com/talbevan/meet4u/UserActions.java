/*
 * Resolves a popup's target user, preferring a profile cached in the session over the popup's own,
 * and hands it to UiUtils.openProfile.
 */
package com.talbevan.meet4u;

import android.text.TextUtils;

import com.talbevan.meet4u.server.Profile;

/**
 * Opens the user a confirmed server popup points at.
 */
final class UserActions {

    private UserActions() {
    }

    /**
     * The user with the given id is taken from the profiles this session holds; without one the
     * popup's own profile is opened. With neither there is no user to open.
     */
    static void open(MeetActivity activity, String userId, Profile profile) {
        Profile target = null;
        // Only an all-digit id is parsed, so text such as "12a" skips the cache; parseLong throws
        // NumberFormatException for a digit string beyond the long range.
        if (!TextUtils.isEmpty(userId) && TextUtils.isDigitsOnly(userId)) {
            target = MeetApp.getInstance().getSessionState().getProfileById(Long.parseLong(userId));
        }
        if (target == null) {
            target = profile;
        }
        if (target != null) {
            UiUtils.openProfile(activity, target);
        }
    }
}
