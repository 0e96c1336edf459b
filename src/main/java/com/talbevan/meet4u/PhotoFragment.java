/*
 * Shows one photo of a contact in a zoomable view, with its comment count and a button that opens
 * CommentsActivity. Only the contact id and the Image go into the arguments; newInstance puts the
 * Profile into the session state, and onCreateView fetches it by that id. A cached bitmap is shown
 * at once when there is one, otherwise the profile gender's large placeholder, and in both cases
 * the image is then requested by URL.
 */
package com.talbevan.meet4u;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ortiz.touch.TouchImageView;
import com.talbevan.OneShotClickListener;
import com.talbevan.RecyclingBitmapDrawable;
import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.LongExtra;
import com.talbevan.util.extras.SerializableExtra;

import java.util.concurrent.atomic.AtomicBoolean;

public class PhotoFragment extends Fragment {

    private static final SerializableExtra<Image> photoExtra = new SerializableExtra<Image>("photo");
    private static final LongExtra contactIdExtra = new LongExtra("contactId");

    private TouchImageView photoView;
    /**
     * Given to the comments button's OneShotClickListener; it is created in onCreate and set back
     * to false in each onResume.
     */
    private AtomicBoolean clickGuard;

    Profile profile;
    Image photo;

    public PhotoFragment() {
        // Arguments exist from construction so setData can write into them.
        setArguments(new Bundle());
    }

    public static PhotoFragment newInstance(Profile contact, Image photo) {
        MeetApp.getInstance().getSessionState().addProfile(contact);

        PhotoFragment fragment = new PhotoFragment();
        fragment.setData(contact, photo);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clickGuard = new AtomicBoolean(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_fragment, container, false);

        photoView = (TouchImageView) ViewFinder.find(v, R.id.photo);

        long contactId = contactIdExtra.get(getArguments());
        profile = MeetApp.getInstance().getSessionState().getProfileById(contactId);
        photo = photoExtra.get(getArguments());

        // Lookup by the photo's cache key. A hit is shown immediately, and loadImage below
        // requests the URL either way.
        RecyclingBitmapDrawable cachedImage = MeetApp.getImageCache().get(photo.getCacheKey());
        if (cachedImage != null) {
            UiUtils.setDrawable(photoView, cachedImage);
        } else {
            profile.getGender().setBigImage(photoView);
        }
        UiUtils.loadImage(photoView, photo.getUrl());

        TextView numComments = (TextView) ViewFinder.find(v, R.id.num_comments);
        Resources res = getResources();
        // num_comments_format gets the photo's comment count as its one argument.
        numComments.setText(res.getString(R.string.num_comments_format, photo.getCommentsCount()));

        Button commentsBtn = (Button) ViewFinder.find(v, R.id.comments_btn);
        commentsBtn.setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override
            public void onClicked(View v) {
                CommentsActivity.start(getActivity(), profile, photo);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-arms the comments button each time the fragment resumes, for example after returning
        // from CommentsActivity.
        clickGuard.set(false);
    }

    public void setData(Profile contact, Image photo) {
        Bundle data = getArguments();
        contactIdExtra.put(data, contact.getProfileId());
        // The Image itself is stored through SerializableExtra, while the profile is stored only
        // as its id.
        photoExtra.put(data, photo);
    }
}
