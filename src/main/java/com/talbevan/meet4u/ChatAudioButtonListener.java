/*
 * Each click first asks the activity whether the promo is pending. For the promo, the fragment
 * supplies its mediaPermissions as the billing manager and the contact that the tariff dialog
 * binds. The AtomicBoolean goes straight to OneShotClickListener.
 */
package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.OneShotClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Audio button. While a promo is pending, showPromo runs. Otherwise only the recorder panel is
 * shown, with content and smileys invisible.
 */
class ChatAudioButtonListener extends OneShotClickListener {
    final MeetActivity activity;
    final ChatFragment fragment;

    ChatAudioButtonListener(ChatFragment chatfragment, AtomicBoolean atomicboolean, MeetActivity meetactivity)
    {
        super(atomicboolean);
        fragment = chatfragment;
        activity = meetactivity;
    }

    @Override
    public void onClicked(View view)
    {
        // Read on each click, so a tariff that becomes active changes the outcome without a new
        // listener.
        if (activity.isPromoPending())
        {
            activity.showPromo(fragment.mediaPermissions, fragment.contact);
            return;
        } else
        {
            fragment.setMenuVisibility(View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
            return;
        }
    }
}
