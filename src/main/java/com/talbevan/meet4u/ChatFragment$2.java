package com.talbevan.meet4u;

import com.talbevan.meet4u.server.Response;
import com.talbevan.meet4u.server.responses.MessagesResponse;
import com.talbevan.net.Request;

/**
 * Handles one page from loadMessages. The returned messages go to the adapter together with the
 * server's total count.
 */
class ChatFragment$2 extends ResponseHandler {
    final ChatFragment fragment;

    ChatFragment$2(ChatFragment chatfragment, MeetActivity meetactivity)
    {
        super(meetactivity);
        fragment = chatfragment;
    }

    @Override
    protected void onResponse(Request request, Response response)
    {
        MessagesResponse messagesResp = (MessagesResponse)response;
        fragment.messageAdapter.addMessages(messagesResp.getMessages(), messagesResp.getTotal());
    }
}
