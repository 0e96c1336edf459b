package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.GuardedClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gift button. It only asks the activity to show the GIVE_GIFT profile action.
 */
class ChatFragment$10 extends GuardedClickListener {
    final ChatFragment fragment;

    ChatFragment$10(ChatFragment chatfragment, AtomicBoolean atomicboolean)
    {
        super(atomicboolean);
        fragment = chatfragment;
    }

    @Override
    public void onGuardedClick(View view)
    {
        ((UserActivity)fragment.getActivity()).showProfileAction(ProfileAction.GIVE_GIFT);
    }
}
