package com.talbevan.meet4u;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.response.CheckStatusResponse;
import com.talbevan.net.ApiTask;

/**
 * Reply to checkReadStatus. The returned status becomes the adapter's last-read marker.
 */
class ChatFragment$5 extends ServerCallback {
    final ChatFragment fragment;

    ChatFragment$5(ChatFragment chatfragment, MeetActivity meetactivity)
    {
        super(meetactivity);
        fragment = chatfragment;
    }

    @Override
    protected void onResponse(ApiTask request, ApiResponse response)
    {
        CheckStatusResponse readResp = (CheckStatusResponse)response;
        fragment.messageAdapter.updateStatuses(readResp.getStatuses());
    }
}
