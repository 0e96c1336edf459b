/*
 * Clicks start video capture from the fragment unless the activity reports a pending promo. In
 * that case showPromo receives the fragment's mediaPermissions as the billing manager, and its
 * contact. The guard goes to OneShotClickListener.
 */
package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.OneShotClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Video button. Request code 5 makes onActivityResult send the captured file as a video message. A
 * pending promo diverts to showPromo.
 */
class ChatVideoButtonListener extends OneShotClickListener {
    final MeetActivity activity;
    final ChatFragment fragment;

    ChatVideoButtonListener(ChatFragment chatfragment, AtomicBoolean atomicboolean, MeetActivity meetactivity)
    {
        super(atomicboolean);
        fragment = chatfragment;
        activity = meetactivity;
    }

    @Override
    public void onClicked(View view)
    {
        // The tariff is re-read on each click, so the listener needs no rebuild once it is active.
        if (activity.isPromoPending())
        {
            activity.showPromo(fragment.mediaPermissions, fragment.contact);
            return;
        } else
        {
            VideoCapture.startForResult(fragment, 5);
            return;
        }
    }
}
