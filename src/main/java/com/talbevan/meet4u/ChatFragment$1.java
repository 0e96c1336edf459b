package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.OneShotClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Menu button toggle. If the content panel is visible, everything is hidden. Otherwise content is
 * shown, with smileys and the recorder invisible.
 */
class ChatFragment$1 extends OneShotClickListener {
    final ChatFragment fragment;

    ChatFragment$1(ChatFragment chatfragment, AtomicBoolean atomicboolean)
    {
        super(atomicboolean);
        fragment = chatfragment;
    }

    @Override
    public void onClicked(View view)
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
