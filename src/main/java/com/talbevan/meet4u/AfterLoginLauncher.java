/*
 * launch shows AddPhotoDialog only when the screen is live and resumed, the session has a profile,
 * that profile's avatar URL is empty and no fragment tagged addPhoto exists yet.
 */
package com.talbevan.meet4u;

import android.text.TextUtils;

import com.talbevan.meet4u.server.Profile;

/**
 * Runs what waits for the first screen after a login: a user who has no photo yet is offered to
 * add one, unless that offer is already on screen (after a registration FlirtsActivity.onResume
 * shows it).
 */
final class AfterLoginLauncher {

    private AfterLoginLauncher() {
    }

    static void launch(MeetActivity activity) {
        // Called from a delayed task: by then the screen may be gone or in the background, where a
        // dialog can no longer be shown.
        if (activity.isFinishing() || !activity.isActivityResumed()) {
            return;
        }
        Profile profile = activity.userSession.getProfile();
        // TextUtils.isEmpty treats a null URL and "" alike, so either one counts as having no
        // photo.
        if (profile != null && TextUtils.isEmpty(profile.getAvatarUrl())
                && activity.getSupportFragmentManager().findFragmentByTag("addPhoto") == null) {
            AddPhotoDialog.show(activity);
        }
    }
}
