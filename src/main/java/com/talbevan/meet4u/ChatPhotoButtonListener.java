/*
 * A click asks the activity whether the promo is pending; if not, the photo capturer held by
 * MeetApp starts the camera for the fragment. The AtomicBoolean from the constructor goes to
 * OneShotClickListener, and the promo gets the fragment's mediaPermissions and contact.
 */
package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.OneShotClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera button. The fragment is handed to startCamera, so the result comes back to onActivityResult
 * through the image picker. A pending promo diverts to showPromo.
 */
class ChatPhotoButtonListener extends OneShotClickListener {
    final MeetActivity activity;
    final ChatFragment fragment;

    ChatPhotoButtonListener(ChatFragment chatfragment, AtomicBoolean atomicboolean, MeetActivity meetactivity)
    {
        super(atomicboolean);
        fragment = chatfragment;
        activity = meetactivity;
    }

    @Override
    public void onClicked(View view)
    {
        // Re-read per click, so the camera opens once the tariff is active.
        if (activity.isPromoPending())
        {
            activity.showPromo(fragment.mediaPermissions, fragment.contact);
            return;
        } else
        {
            MeetApp.getPhotoCapturer().startCamera(fragment);
            return;
        }
    }
}
