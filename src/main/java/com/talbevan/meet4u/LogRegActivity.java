/*
 * Entry screen that offers registration, login and a separate button that calls
 * UiUtils.startLogin, above a strip of up to six sample photos that fade in as the server returns
 * them. start() can ask onCreate to log out first. Logging out starts a logout request and calls
 * app.clear() before the views are built. Each onResume reads the saved login again to decide
 * which of registration or login becomes the main button. The listeners and labels are rebuilt to
 * match that choice every time the screen comes back to the front.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.talbevan.OneShotClickListener;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.response.PhotoListResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.BooleanExtra;

import java.util.List;

public class LogRegActivity extends MeetActivity {
    /**
     * Intent flag read once in onCreate. When it is true, logout() runs before anything else on
     * the screen is set up.
     */
    private static final BooleanExtra logoutExtra = new BooleanExtra("logout");

    public LogRegActivity() {
        super(false);
    }

    public static void start(Context context, boolean logout) {
        // Only a caller that is the splash LogoActivity gets the fade transition. Any other
        // context starts this screen with the default animation.
        if(context instanceof LogoActivity)  {
            ((LogoActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        Intent intent = new Intent(context, LogRegActivity.class);
        logoutExtra.put(intent, logout);
        context.startActivity(intent);
    }

    private Button mainButton, secondaryButton;
    ImageView[] avatarViews;

    @Override
    public void onBackAction() {
        // Back moves the whole task to the background instead of finishing this activity, so the
        // screen is still there when the app is brought back.
        this.moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.log_reg_activity);

        Intent intent = getIntent();
        // logout() calls app.clear() here, before onResume runs. onResume reads app.getLogin() to
        // order the buttons, so it sees whatever state the clear left.
        if (logoutExtra.get(intent))
            logout();

        mainButton = (Button) ViewFinder.find(this, R.id.main_btn);
        secondaryButton = (Button) ViewFinder.find(this, R.id.secondary_btn);
        ViewFinder.find(this, R.id.fb_login_btn).setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override
            public void onClicked(View v) {
                UiUtils.startLogin(LogRegActivity.this, true, true, false);
            }
        });

        checkLocation();

        ViewGroup g = (ViewGroup) ViewFinder.find(this, R.id.photos_group);

        // The array size must match the number of avatar_N views in the photos_group layout,
        // because the loop below looks up one view per slot.
        avatarViews = new ImageView[6];

        for (int i = 0; i < avatarViews.length; i++) {
            // Slot ids are resolved by name, avatar_1 through avatar_6. Each slot starts invisible
            // so that an empty slot shows nothing until a photo is assigned to it.
            int viewId = getResources().getIdentifier("avatar_"+(i + 1), "id", getPackageName());
            avatarViews[i] = (ImageView) ViewFinder.find(g, viewId);
            avatarViews[i].setVisibility(View.INVISIBLE);
        }

        serverApi.getLoginPhotos(new ServerCallback(this) {
            @Override
            protected void onResponse(ApiTask task, ApiResponse r) {
                PhotoListResponse response = (PhotoListResponse)r;
                List<Image> images = response.getPhotos();
                // A null list leaves every slot hidden. Photo i always goes to slot i, and photos
                // past the last slot are not shown.
                if(images != null) {
                    for(int i=0; i<images.size() && i<avatarViews.length; i++) {
                        Image image = images.get(i);
                        UiUtils.loadImage(avatarViews[i], image.getUrl());
                        avatarViews[i].setVisibility(View.VISIBLE);
                        Animation fadeInAnimation = AnimationUtils.loadAnimation(LogRegActivity.this, android.R.anim.fade_in);
                        avatarViews[i].startAnimation(fadeInAnimation);
                    }
                }
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();

        // Captured once per resume and shared by both listeners and the labels. With no saved
        // login, the main button opens registration and the secondary opens login. With a saved
        // login, the two are swapped.
        final boolean showRegistrationFirst = app.getLogin() == null;
        mainButton.setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override
            public void onClicked(View v) {
                if (showRegistrationFirst)
                    RegistrationActivity.start(LogRegActivity.this);
                else
                    LoginActivity.start(LogRegActivity.this);
            }
        });

        secondaryButton.setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override
            public void onClicked(View v) {
                if (showRegistrationFirst)
                    LoginActivity.start(LogRegActivity.this);
                else
                    RegistrationActivity.start(LogRegActivity.this);
            }
        });

        if (showRegistrationFirst) {
            mainButton.setText(R.string.to_registration);
            secondaryButton.setText(R.string.to_login);
        } else {
            mainButton.setText(R.string.to_login);
            secondaryButton.setText(R.string.to_registration);
        }
    }

    protected final void logout() {
        // The logout request is only started here, and app.clear() runs right after it without
        // waiting for the reply.
        suppressDialog();

        ApiTask task = new ApiTask(new ServerCallback(this), new ApiResponse());
        task.execute(MeetApp.getHttpSession(), ApiUrl.LOGOUT_URL.toString());
        app.clear();
    }
}
