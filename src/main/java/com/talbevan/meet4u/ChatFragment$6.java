package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.OneShotClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Smileys button. It toggles its panel, and on every tap a new SmileyChooser is bound to the
 * message input and the panel.
 */
class ChatFragment$6 extends OneShotClickListener {
    final ChatFragment fragment;

    ChatFragment$6(ChatFragment chatfragment, AtomicBoolean atomicboolean)
    {
        super(atomicboolean);
        fragment = chatfragment;
    }

    @Override
    public void onClicked(View view)
    {
        (new SmileyChooser(fragment.messageInput)).bind(fragment.smileChooser);
        if (fragment.smileChooser.getVisibility() == 0)
        {
            fragment.hideAttachments();
            return;
        } else
        {
            fragment.setMenuVisibility(4, 0, 4);
            return;
        }
    }
}
