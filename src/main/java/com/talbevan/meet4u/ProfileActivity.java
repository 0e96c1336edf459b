/*
 * Screen for the signed-in user's own profile, switching one content area between the gifts,
 * photos and profile-info fragments. Photo actions come back through the PhotoActionListener
 * methods. Each one first changes the session profile's photo list, then redraws the photos
 * fragment if it is showing, and then sends the change to the server. The options menu offers
 * account removal, which also clears the stored login, and log off; both go to LogRegActivity.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talbevan.ThrottledClickListener;
import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.ViewFinder;

import java.util.List;

public class ProfileActivity extends MeetActivity implements PhotoActionListener {
    public static void start(Context from) {
        start(from, ProfileActivity.class);
    }
    private Button giftsButton;
    private Button encButton;
    private Button photosButton;
    private Button infoButton;
    private TextView giftsCountView;
    private TextView photosCountView;

    /**
     * The three flags are the enabled states of the tab buttons. Each caller passes false only for
     * the tab it opens, so the active tab cannot be pressed again. The tag is how
     * refreshPhotosFragment later finds the photos fragment.
     */
    private void showFragment(boolean gifts, boolean photos, boolean info,
                                                   Fragment fragment, String tag) {
        giftsButton.setEnabled(gifts);
        photosButton.setEnabled(photos);
        infoButton.setEnabled(info);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_fragment, fragment, tag);
        transaction.commit();
    }

    private void deleteOnServer(Image photo) {
        suppressDialog();
        ServerCallback callback = new ServerCallback(this);
        serverApi.removePhoto(photo.getId(), callback);
    }

    private void setMainPhoto(Image photo) {
        suppressDialog();
        ServerCallback callback = new ServerCallback(this);
        serverApi.setDefaultImage(photo.getId(), callback);
    }

    @Override
    public void uploadPhoto(Uri uri) {
        // After the base class handles the upload, the photos tab is shown in non-edit mode.
        super.uploadPhoto(uri);
        showPhotos(true);
    }
    @Override
    public void onSetMainPhoto(Image image) {
        Profile profile = userSession.getProfile();
        List<Image> photos = profile.getPhotos();
        // The image moves to index 0 only if it was in the list: [A,B,C] with C gives [C,A,B]. An
        // image that is not in the list leaves it unchanged but is still sent to the server.
        if (photos.remove(image)) {
            photos.add(0, image);
        }
        refreshPhotosFragment();
        setMainPhoto(image);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
        giftsButton = (Button) ViewFinder.find(this, R.id.gifts_btn);
        giftsButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                showGifts();
            }
        });
        encButton = (Button) ViewFinder.find(this, R.id.enc_btn);
        encButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                WantDateListActivity.start(ProfileActivity.this);
            }
        });
        photosButton = (Button) ViewFinder.find(this, R.id.photos_btn);
        photosButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                showPhotos(false);
            }
        });
        infoButton = (Button) ViewFinder.find(this, R.id.info_btn);
        infoButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                showInfo();
            }
        });
        giftsCountView = (TextView) ViewFinder.find(this, R.id.num_gifts);
        photosCountView = (TextView) ViewFinder.find(this, R.id.num_photos);
        // A profile with photos opens on the info tab; one without photos opens on the photos tab.
        if (userSession.getProfile().getPhotoCount() > 0) {
            showInfo();
        }else{
            showPhotos(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        return true;
    }

    public void showGifts() {
        Profile profile = userSession.getProfile();
        Fragment fragment = ViewGiftsFragment.newInstance(profile);
        showFragment(false, true, true, fragment, "giftsFragment");
    }

    public void showPhotos(boolean edit) {
        Fragment fragment = EditPhotosFragment.newInstance(edit);
        showFragment(true, false, true, fragment, "photosFragment");
    }

    public void showInfo() {
        Fragment fragment;
        fragment = new EditProfileFragment();
        showFragment(true, true, false, fragment, "infoFragment");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.remove_profile:
                AlertDialog.Builder bld = new AlertDialog.Builder(this);
                bld.setIcon(android.R.drawable.ic_dialog_alert);
                bld.setTitle(R.string.remove_profile);
                bld.setMessage(R.string.remove_profile_text);
                bld.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The removal request is sent, the Facebook flag, login and password are
                        // cleared, and LogRegActivity is started right after the request.
                        suppressDialog();
                        ServerCallback callback = new ServerCallback(ProfileActivity.this);
                        serverApi.removeAccount(callback);
                        app.setFbLogin(false);
                        app.setLogin("");
                        app.setPassword("");
                        LogRegActivity.start(ProfileActivity.this, false);
                    }
                });
                bld.setNegativeButton(R.string.no, null);
                bld.show();
                break;
            case R.id.logoff:
                LogRegActivity.start(this, true);
                break;
        }
        // Both handled items still go on to the base implementation, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Profile profile = userSession.getProfile();
        // Counts are read again on every resume, so changes made on other screens show when the
        // user returns.
        setCountText(giftsCountView, profile.getGiftsCount());
        setCountText(photosCountView, profile.getPhotoCount());
    }

    private void refreshPhotosFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("photosFragment");
        // The refresh runs only when the tagged fragment is an EditPhotosFragment and is currently
        // visible.
        if (fragment instanceof EditPhotosFragment && fragment.isVisible()) {
            ((EditPhotosFragment)fragment).refreshPhotos();
        }
    }

    @Override
    public void onRemovePhoto(Image image) {
        Profile profile = userSession.getProfile();
        // The photo is removed from the local list before the server call, so the grid updates at
        // once.
        profile.getPhotos().remove(image);
        refreshPhotosFragment();
        deleteOnServer(image);
    }
}
