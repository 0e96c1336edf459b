/*
 * Shows a contact's photos in a grid and opens PhotoFullActivity for the tapped photo. Only the
 * contact id goes into the fragment arguments: newInstance puts the Profile into the session
 * state, and onCreateView looks it up again by that id. The grid gets its adapter either in
 * onResume, if the profile already has a photo list, or in onLogin, which replaces any adapter and
 * the profile with the ones it is given.
 */
package com.talbevan.meet4u;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.LongExtra;

/**
 * Grid of a contact's photos. The adapter is built when a profile with photos is available, either
 * on resume or from onLogin.
 */
public class GalleryFragment extends Fragment implements LoginCallback {

    /**
     * Argument key for the contact id; written by setProfile and read in onCreateView.
     */
    private static final LongExtra contactIdExtra = new LongExtra("contactId");

    private GridView gridView;
    private GalleryPhotoAdapter gridAdapter;

    Profile profile;

    public GalleryFragment() {
        // An empty Bundle is set at construction so setProfile can write into getArguments() right
        // away.
        setArguments(new Bundle());
    }

    public static GalleryFragment newInstance(Profile contact) {
        MeetApp.getInstance().getSessionState().addProfile(contact);

        GalleryFragment fragment = new GalleryFragment();
        fragment.setProfile(contact);
        return fragment;
    }

    @Override
    public void onLogin(Profile contact) {
        this.profile = contact;
        // Uses gridView, so onCreateView must have run before onLogin is called.
        gridAdapter = new GalleryPhotoAdapter(profile, profile.getPhotos(), getActivity().getLayoutInflater());
        gridView.setAdapter(gridAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_gallery_fragment, container, false);

        gridView = (GridView) ViewFinder.find(v, R.id.grid);
        gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Image photo = (Image) parent.getAdapter().getItem(position);
                // Passes both the Image and its position in the grid.
                PhotoFullActivity.start(getActivity(), profile, photo, position);
            }
        });

        long contactId = contactIdExtra.get(getArguments());
        profile = MeetApp.getInstance().getSessionState().getProfileById(contactId);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If photos are not loaded yet, no adapter is set here, and the grid stays empty until
        // onLogin.
        if (gridAdapter == null) {
            if (profile.getPhotos() != null) {
                gridAdapter = new GalleryPhotoAdapter(profile, profile.getPhotos(), getActivity().getLayoutInflater());
                gridView.setAdapter(gridAdapter);
            }
        }
    }

    public void setProfile(Profile profile) {
        Bundle data = getArguments();
        // Stores only the id; the profile field is filled later from the session state in
        // onCreateView.
        contactIdExtra.put(data, profile.getProfileId());
    }
}
