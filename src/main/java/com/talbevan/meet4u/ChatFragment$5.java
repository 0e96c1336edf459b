package com.talbevan.meet4u;

import com.talbevan.meet4u.server.Response;
import com.talbevan.meet4u.server.responses.ReadStatusResponse;
import com.talbevan.net.Request;

/**
 * Reply to checkReadStatus. The returned status becomes the adapter's last-read marker.
 */
class ChatFragment$5 extends ResponseHandler {
    final ChatFragment fragment;

    ChatFragment$5(ChatFragment chatfragment, MeetActivity meetactivity)
    {
        super(meetactivity);
        fragment = chatfragment;
    }

    @Override
    protected void onResponse(Request request, Response response)
    {
        ReadStatusResponse readResp = (ReadStatusResponse)response;
        fragment.messageAdapter.setLastRead(readResp.getStatus());
    }
}
