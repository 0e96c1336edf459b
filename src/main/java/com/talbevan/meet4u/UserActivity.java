/*
 * Shows one profile on a screen made of a navigation fragment and a swappable content fragment:
 * chat, gift, photos or details. start puts the profile in the session state and passes only its
 * id, the tab ordinal and an animation flag in the intent. onCreate reads these back and finds the
 * profile again by id. onPostCreate wires the favourite checkbox and shows the first content
 * fragment, and onResume rebinds the views and fetches the profile from the server unless it is
 * already marked highlighted. Server messages and contact changes for this profile go to the
 * current fragment when it is a ChatFragment.
 */
package com.talbevan.meet4u;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.ServerMessage;
import com.talbevan.meet4u.server.response.UserResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.BooleanExtra;
import com.talbevan.util.extras.IntExtra;
import com.talbevan.util.extras.LongExtra;

public class UserActivity extends MeetActivity {


    /**
     * Tab chosen by start, decoded in onCreate and used once in onPostCreate to show the first
     * content fragment.
     */
    private ProfileAction profileAction;

    Profile user;
    private UserNavigationFragment navigationFragment;
    private CheckBox favoriteCheckBox;
    /**
     * Last fragment given to replace in showFragment; the back, contact-change, server-message and
     * login paths dispatch on its type.
     */
    Fragment currentFragment;

    /**
     * The intent carries only the profile id, so onCreate depends on start having added the
     * profile to the session state first.
     */
    private static final LongExtra contactIdKey = new LongExtra("contactId");
    private static final IntExtra tabKey = new IntExtra("tab");
    private static final BooleanExtra overrideAnimationKey = new BooleanExtra("overrideAnimation");

    /**
     * Needs favoriteCheckBox, which is set in onPostCreate, so it must not run earlier; onResume
     * calls it after that point.
     */
    final void bindUser() {
        favoriteCheckBox.setChecked(user.isMyFavourite());
        navigationFragment.bind(user);
    }

    public static void start(Activity activity, Profile user, ProfileAction profileAction, boolean overrideAnimation) {
        // Registers the profile so that getProfileById in onCreate can find it from the id alone.
        MeetApp.getInstance().getSessionState().addProfile(user);

        Intent intent = new Intent(activity, UserActivity.class);
        contactIdKey.put(intent, user.getProfileId());
        // Stored as the enum ordinal and turned back with ProfileAction.values() in onCreate.
        tabKey.put(intent, profileAction.ordinal());
        overrideAnimationKey.put(intent, overrideAnimation);
        activity.startActivity(intent);
        if (overrideAnimation) {
            // The flag also goes in the intent so that onBackAction plays the matching push_down
            // exit.
            activity.overridePendingTransition(R.anim.push_up, R.anim.none);
        }
    }

    @Override
    protected void onBackAction() {
        // While the chat fragment's menu is open, back leaves the activity alone and no exit
        // animation runs.
        if (!(currentFragment instanceof ChatFragment)||!((ChatFragment)currentFragment).hideMenuIfVisible()) {
            super.onBackAction();
            if (overrideAnimationKey.get(getIntent())) {
                overridePendingTransition(R.anim.none, R.anim.push_down);
            }
        }
    }

    @Override
    protected void onContactChanged(long contactId) {
        // Pending chat messages are sent only when the chat is on screen and the changed contact
        // is the profile shown here.
        if (currentFragment instanceof ChatFragment && contactId==user.getProfileId()) {
            ((ChatFragment)currentFragment).sendPending();
        }
    }

    /**
     * Swaps the content area to the fragment for the given tab, tagged with the enum name, then
     * updates the navigation buttons, the photo count and the menu; an action outside the four
     * cases leaves contentFragment null.
     */
    protected void showFragment(ProfileAction profileAction) {
        Fragment contentFragment = null;
        switch (profileAction) {
            case CHAT:
                contentFragment = ChatFragment.newInstance(user);
                break;
            case GIVE_GIFT:
                contentFragment = GiveGiftFragment.newInstance(user);
                break;
            case PHOTOS:
                contentFragment = GalleryFragment.newInstance(user);
                break;
            case DETAILS:
                contentFragment = UserDetailsFragment.newInstance(user);
                break;

        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_fragment, contentFragment, profileAction.name());
        fragmentTransaction.commit();
        currentFragment = contentFragment;
        this.navigationFragment.updateButtons(profileAction);
        this.navigationFragment.setPhotosCount(this.user.getPhotoCount());
        resetMenu();
    }

    @Override
    protected void onServerMessage(final ServerMessage serverMessage) {
        // Messages for the open chat go straight to it. All others take the default path and mark
        // the chat list as stale.
        if (currentFragment instanceof ChatFragment && serverMessage.getContactId() == user.getProfileId()) {
            ((ChatFragment) currentFragment).onServerMessage(serverMessage);
        } else {
            super.onServerMessage(serverMessage);
            // Runs only for messages the open chat did not take.
            sessionState.setChatListStale(true);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity);
        Intent intent = getIntent();
        long contactId = contactIdKey.get(intent);
        // Profile is looked up by the id that start stored, not read from the intent.
        user = sessionState.getProfileById(contactId);
        profileAction = ProfileAction.values()[tabKey.get(intent)];
        navigationFragment = (UserNavigationFragment) getSupportFragmentManager().findFragmentById(R.id.user_navigation_fragment);
        // The listeners capture this profile instance together with the activity's clickGuard.
        navigationFragment.setClickListeners(user, clickGuard);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        toolbar.setTitle(user.getUserName());
        favoriteCheckBox = (CheckBox) ViewFinder.find(this, R.id.favorite_btn);
        favoriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked from bindUser also fires this listener, but with the profile's
                // own value, so no request is sent.
                if (user.isMyFavourite() != isChecked) {
                    // Runs only on a real user change, because the outer check skips values equal
                    // to the stored flag.
                    suppressDialog();
                    if (isChecked) {
                        serverApi.addFavourite(user.getProfileId(), new ServerCallback(UserActivity.this));

                        String message = getResources().getString(R.string.added_to_favorites_format, user.getNameAndAge());
                        showMessage(user, message);
                    } else {
                        serverApi.removeFavourite(user.getProfileId(), new ServerCallback(UserActivity.this));
                    }
                    // The local flag is set right after the request is sent, without waiting for
                    // the reply, so a later bindUser sees the new value and sends nothing.
                    user.setMyFavourite(isChecked);
                }
            }
        });
        showFragment(profileAction);
    }



    @Override
    protected void onResume() {
        super.onResume();
        bindUser();
        // The fetch runs only while the profile is not highlighted; the response marks the loaded
        // profile highlighted and hands it to the current fragment if that fragment implements
        // LoginCallback.
        if(!user.isHighlighted()){
            suppressDialog();
            serverApi.getProfile(user, 6 ,new ServerCallback(this){
                @Override
                protected void onResponse(ApiTask task, ApiResponse response) {
                    UserResponse res = (UserResponse) response;
                    final Profile loaded = res.getUser();
                    loaded.setHighlighted(true);
                    bindUser();
                    if(currentFragment instanceof LoginCallback){
                        ((LoginCallback)currentFragment).onLogin(loaded);
                    }
                }
            });
        }
    }

    /**
     * Shows the toolbar and the navigation fragment together; hideUi below does the reverse.
     */
    protected void displayUi() {
        toolbar.setVisibility(View.VISIBLE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.show(navigationFragment);
        fragmentTransaction.commit();
    }

    protected void hideUi() {
        toolbar.setVisibility(View.GONE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(navigationFragment);
        fragmentTransaction.commit();
    }
}
