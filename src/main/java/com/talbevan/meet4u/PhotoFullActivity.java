/*
 * Full-screen pager over a profile's photos, opened at a chosen index, with an "n/total" title
 * that follows the current page. start puts the profile into the shared session state and passes
 * only its id and the position in the intent, so onCreate can look the profile up again. A swipe
 * tip is shown at most three times in all and at most once per session token. It is never shown
 * for profiles with one photo or none.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.IntExtra;
import com.talbevan.util.extras.LongExtra;

public class PhotoFullActivity extends MeetActivity {
    private static final LongExtra contactIdExtra = new LongExtra("contactId");
    private static final IntExtra positionExtra = new IntExtra("position");
    private Profile user;
    private int startPosition;
    private SwipeTipFragment swipeTipFragment;

    /**
     * Session token of the last run that showed the tip; it is static, so it persists across
     * instances of this activity within the process.
     */
    private static String lastTipKey;

    public static void start(Context from, Profile user, Image selectedPhoto, int position) {
        MeetApp.getInstance().getSessionState().addProfile(user);
        Intent intent = new Intent(from, PhotoFullActivity.class);
        positionExtra.put(intent, position);
        contactIdExtra.put(intent, user.getProfileId());
        from.startActivity(intent);
    }

    private void updateTitle(int position) {
        // Positions are zero-based, so position 2 of a profile with 7 photos shows "3/7".
        String title = (position + 1) + "/" + user.getPhotoCount();
        toolbar.setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_full_activity);
        long contactId = contactIdExtra.get(getIntent());
        user = sessionState.getProfileById(contactId);
        startPosition = positionExtra.get(getIntent());
        swipeTipFragment = (SwipeTipFragment) getSupportFragmentManager().findFragmentById(R.id.swipe_tip);
        int swipeTipsShown = app.getPhotoSwipeTips();
        // This local variable shadows the static field; the class-qualified name on the next line
        // refers to the static one.
        String lastTipKey = userSession.getSessionToken();
        if (user.getPhotoCount() <= 1 || swipeTipsShown >= 3 || lastTipKey.equals(PhotoFullActivity.lastTipKey)) {
            swipeTipFragment.removeSelf();
        } else {
            swipeTipFragment.loadAnimations();
            app.setPhotoSwipeTips(++swipeTipsShown);
            PhotoFullActivity.lastTipKey = lastTipKey;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        updateTitle(startPosition);
        ViewPager pager = (ViewPager) ViewFinder.find(this, R.id.photos_pager);
        PhotoPagerAdapter adapter = new PhotoPagerAdapter(getSupportFragmentManager(), user);
        pager.setAdapter(adapter);
        pager.setCurrentItem(startPosition);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The tip animates only while the window has focus.
        swipeTipFragment.setAnimating(hasFocus);
    }
}
