package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.GuardedClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Menu button toggle. If the content panel is visible, everything is hidden. Otherwise content is
 * shown, with smileys and the recorder invisible.
 */
class ChatFragment$1 extends GuardedClickListener {
    final ChatFragment fragment;

    ChatFragment$1(ChatFragment chatfragment, AtomicBoolean atomicboolean)
    {
        super(atomicboolean);
        fragment = chatfragment;
    }

    @Override
    public void onGuardedClick(View view)
    {
        if (fragment.contentView.getVisibility() == 0)
        {
            fragment.hideAttachments();
            return;
        } else
        {
            fragment.setMenuVisibility(0, 4, 4);
            return;
        }
    }
}
