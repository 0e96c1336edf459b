package com.talbevan.meet4u;

import com.talbevan.meet4u.server.Response;
import com.talbevan.net.Request;

/**
 * After the photo request answers, the list is redrawn so the message added before sending shows
 * its new state.
 */
class ChatFragment$4 extends ResponseHandler
{

    final ChatFragment fragment;

    ChatFragment$4(ChatFragment chatfragment, MeetActivity meetactivity)
    {
        super(meetactivity);
        fragment = chatfragment;
    }

    @Override
    protected void onResponse(Request request, Response response)
    {
        fragment.messageAdapter.notifyDataSetChanged();
    }
}
