/*
 * Handles the reply to sending a chat message. A successful reply only redraws the list. An error
 * that handleCaptcha does not take marks the reply's message as send failed, redraws, and then
 * goes to the default error handling.
 */
package com.talbevan.meet4u;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.ChatMessage;
import com.talbevan.meet4u.server.response.MessageResponse;
import com.talbevan.net.ApiTask;

class ChatResponseHandler extends ServerCallback {
	
	private final ChatMessageAdapter adapter;

	public ChatResponseHandler(MeetActivity activity, ChatMessageAdapter adapter) {
		super(activity);
		this.adapter = adapter;
	}

	@Override
	protected void onError(ApiTask command, ApiResponse response) {
		if (!UiUtils.handleCaptcha(activity, response)) {
			// Error replies here are expected to be MessageResponse.
			MessageResponse mr = (MessageResponse) response;
			ChatMessage message = mr.getChatMessage();
			message.setSendFailed(true);
			adapter.notifyDataSetChanged();
			super.onError(command, response);
		}
	}
	
	@Override
	protected void onResponse(ApiTask command, ApiResponse response) {
		adapter.notifyDataSetChanged();
	}
}
