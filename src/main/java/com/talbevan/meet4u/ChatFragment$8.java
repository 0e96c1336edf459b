package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.GuardedClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera button. The fragment is handed to takePhoto, so the result comes back to onActivityResult
 * through the image picker. A pending promo diverts to startAction.
 */
class ChatFragment$8 extends GuardedClickListener {
    final MeetActivity activity;
    final ChatFragment fragment;

    ChatFragment$8(ChatFragment chatfragment, AtomicBoolean atomicboolean, MeetActivity meetactivity)
    {
        super(atomicboolean);
        fragment = chatfragment;
        activity = meetactivity;
    }

    @Override
    public void onGuardedClick(View view)
    {
        if (activity.isPromoPending())
        {
            activity.startAction(fragment.mediaPermissions, fragment.contact);
            return;
        } else
        {
            MeetApp.getImagePicker().takePhoto(fragment);
            return;
        }
    }
}
