package com.talbevan.meet4u;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.talbevan.OneShotClickListener;
import com.talbevan.meet4u.server.ChatMessage;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Send button. While a promo is pending, the keyboard is hidden and startAction runs, and the
 * typed text stays. Otherwise trimmed empty input sends nothing, but the field is still cleared.
 */
class ChatFragment$7 extends OneShotClickListener {
    final MeetActivity activity;
    final ChatFragment fragment;

    ChatFragment$7(ChatFragment chatfragment, AtomicBoolean atomicboolean, MeetActivity meetactivity)
    {
        super(atomicboolean);
        fragment = chatfragment;
        activity = meetactivity;
    }

    @Override
    public void onClicked(View view)
    {
        if (activity.isPromoPending())
        {
            ((InputMethodManager)activity.getSystemService("input_method")).hideSoftInputFromWindow(fragment.messageInput.getWindowToken(), 0);
            activity.showPromo(fragment.mediaPermissions, fragment.contact);
        } else
        {
            String text = fragment.messageInput.getText().toString().trim();
            if (text.length() > 0)
            {
                ChatMessage msg = new ChatMessage(text);
                fragment.messageAdapter.addMessage(msg);
                fragment.sendMessage(msg, -1L);
                fragment.messageAdapter.scrollToBottom();
            }
            fragment.messageInput.setText("");
            // Unlike the other buttons, reset() is called here after every send.
            reset();
        }
    }
}
