package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.OneShotClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gift button. It closes the attachment menu, which brings back the toolbar and the tabs, and asks
 * the activity to show the GIVE_GIFT profile action.
 */
class ChatFragment$10 extends OneShotClickListener {
    final ChatFragment fragment;

    ChatFragment$10(ChatFragment chatfragment, AtomicBoolean atomicboolean)
    {
        super(atomicboolean);
        fragment = chatfragment;
    }

    @Override
    public void onClicked(View view)
    {
        fragment.hideAttachments();
        ((UserActivity)fragment.getActivity()).showFragment(ProfileAction.GIVE_GIFT);
    }
}
