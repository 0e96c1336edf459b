package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.GuardedClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Audio button. While a promo is pending, startAction runs. Otherwise only the recorder panel is
 * shown, with content and smileys invisible.
 */
class ChatFragment$12 extends GuardedClickListener {
    final MeetActivity activity;
    final ChatFragment fragment;

    ChatFragment$12(ChatFragment chatfragment, AtomicBoolean atomicboolean, MeetActivity meetactivity)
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
            fragment.setMenuVisibility(4, 4, 0);
            return;
        }
    }
}
