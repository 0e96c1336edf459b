/*
 * Hosts LookAtMeFragment with threeAcross off and hands it the current user's profile. start()
 * marks the list stale in SessionState so that the fragment rebuilds it on resume. resetMenu also
 * calls the fragment's reset().
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.os.Bundle;

public class LookAtMeActivity extends MeetActivity {
    private LookAtMeFragment fragment;

    public LookAtMeActivity() {}

    public static void start(Context context) {
        MeetApp.getInstance().getSessionState().setLookAtMeStale(true);
        start(context, LookAtMeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.look_at_me_activity);
        fragment = (LookAtMeFragment) getSupportFragmentManager().findFragmentById(R.id.look_at_me_fragment);
        // setThreeAcross must come before setProfile, because setProfile passes the current flag
        // into the adapter it builds.
        fragment.setThreeAcross(false);
        fragment.setProfile(userSession.getProfile());
    }

    @Override
    public void resetMenu() {
        super.resetMenu();
        if (fragment != null)
            fragment.reset();
    }
}
