package com.talbevan.meet4u;

import android.content.DialogInterface;

/**
 * The Yes button of the send-audio dialog. It sends the recorder's last file, refreshes the list
 * and hides the menu.
 */
class ChatFragment$3
    implements DialogInterface.OnClickListener {
    final ChatFragment fragment;

    ChatFragment$3(ChatFragment chatfragment) {
        fragment = chatfragment;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int which) {
        fragment.sendAudio(fragment.audioRecorder.getLastFileName());
        fragment.messageAdapter.scrollToBottom();
        fragment.hideAttachments();
    }
}
