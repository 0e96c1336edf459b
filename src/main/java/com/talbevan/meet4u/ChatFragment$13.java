package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.GuardedClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Video button. Request code 5 makes onActivityResult send the captured file as a video message. A
 * pending promo diverts to startAction.
 */
class ChatFragment$13 extends GuardedClickListener {
    final MeetActivity activity;
    final ChatFragment fragment;

    ChatFragment$13(ChatFragment chatfragment, AtomicBoolean atomicboolean, MeetActivity meetactivity)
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
            VideoCapture.start(fragment, 5);
            return;
        }
    }
}
