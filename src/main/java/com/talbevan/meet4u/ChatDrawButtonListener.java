/*
 * Clicks either open DrawPictureActivity for the fragment or, while the promo is pending, the
 * tariff dialog. That dialog gets the fragment's mediaPermissions as the billing manager, and its
 * contact. The guard given to the constructor is handed to OneShotClickListener.
 */
package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.OneShotClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Draw button. While a promo is pending, the activity's showPromo runs instead. Request code 2
 * sends the drawing back through onActivityResult.
 */
class ChatDrawButtonListener extends OneShotClickListener {
    final MeetActivity activity;
    final ChatFragment fragment;

    ChatDrawButtonListener(ChatFragment chatfragment, AtomicBoolean atomicboolean, MeetActivity meetactivity)
    {
        super(atomicboolean);
        fragment = chatfragment;
        activity = meetactivity;
    }

    @Override
    public void onClicked(View view)
    {
        // Checked per click, so once the tariff is active the next click goes through to drawing.
        if (activity.isPromoPending())
        {
            activity.showPromo(fragment.mediaPermissions, fragment.contact);
            return;
        } else
        {
            DrawPictureActivity.startForResult(fragment, 2);
            return;
        }
    }
}
