package com.talbevan.meet4u;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.response.MessageListResponse;
import com.talbevan.net.ApiTask;

/**
 * Handles one page from loadMessages. The returned messages go to the adapter together with the
 * server's total count.
 */
class ChatFragment$2 extends ServerCallback {
    final ChatFragment fragment;

    ChatFragment$2(ChatFragment chatfragment, MeetActivity meetactivity)
    {
        super(meetactivity);
        fragment = chatfragment;
    }

    @Override
    protected void onResponse(ApiTask request, ApiResponse response)
    {
        MessageListResponse messagesResp = (MessageListResponse)response;
        fragment.messageAdapter.onPageLoaded(messagesResp.getTotal(), messagesResp.getItems());
    }
}
