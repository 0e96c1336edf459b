package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.GuardedClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gallery button. The fragment is handed to pickFromGallery, so the pick comes back to
 * onActivityResult through the image picker. A pending promo diverts to startAction.
 */
class ChatFragment$9 extends GuardedClickListener {
    final MeetActivity activity;
    final ChatFragment fragment;

    ChatFragment$9(ChatFragment chatfragment, AtomicBoolean atomicboolean, MeetActivity meetactivity)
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
            MeetApp.getImagePicker().pickFromGallery(fragment);
            return;
        }
    }
}
