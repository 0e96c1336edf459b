package com.talbevan.meet4u;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.net.ApiTask;

/**
 * After the photo request answers, the list is redrawn so the message added before sending shows
 * its new state.
 */
class ChatFragment$4 extends ServerCallback
{

    final ChatFragment fragment;

    ChatFragment$4(ChatFragment chatfragment, MeetActivity meetactivity)
    {
        super(meetactivity);
        fragment = chatfragment;
    }

    @Override
    protected void onResponse(ApiTask request, ApiResponse response)
    {
        fragment.messageAdapter.notifyDataSetChanged();
    }
}
