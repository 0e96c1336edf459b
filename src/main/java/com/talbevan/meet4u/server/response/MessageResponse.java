/*
 * Parses the "message" child of a response into a chat message. It reuses a message given to the
 * constructor, or else creates a fresh one.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.ChatMessage;

import org.json.JSONObject;

public class MessageResponse extends ApiResponse {
    private ChatMessage message;

    public MessageResponse() {
    }

    public MessageResponse(ChatMessage message) {
        // parse hands this same instance to JsonUtils.parseChild rather than a new one.
        this.message = message;
    }

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        if (message == null) {
            message = new ChatMessage();
        }
        JsonUtils.parseChild(json, "message", message);
    }

    public ChatMessage getChatMessage() {
        return message;
    }
}
