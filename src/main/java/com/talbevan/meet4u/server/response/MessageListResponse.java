/*
 * Fills the inherited items list with a ChatMessage for each "message" entry under "messages",
 * then reads the "@count" value of an optional "unreadMessages" object.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ChatMessage;
import com.talbevan.meet4u.server.ListResponse;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessageListResponse extends ListResponse<ChatMessage> {
    private int unreadCount;

    @Override
    public void parse(JSONObject js) {
        JSONObject jList = getChildObject(js, "messages");
        items = new ArrayList<ChatMessage>();
        JsonUtils.parseList(jList, "message", items, new ChatMessage());
        JSONObject jUnread = js.optJSONObject("unreadMessages");
        // Without "unreadMessages", unreadCount keeps its previous value, which is 0 for a new
        // response.
        if (jUnread != null) {
            unreadCount = jUnread.optInt("@count");
        }
    }
}
