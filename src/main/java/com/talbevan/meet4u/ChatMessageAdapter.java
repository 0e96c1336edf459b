/*
 * Draws the message rows of one conversation and decides which outgoing row carries a status
 * label. Rows are recycled: the user and contact are set only when a row is inflated, and each
 * bind wires the row's clicks to chatFragment. Among outgoing messages, one row shows the read
 * label and one shows the unread label. Each of these rows is tracked as a distance from the end
 * of the list, so addMessage can keep the label on the same message. markLastSent, markLastChecked
 * and updateStatuses all act on the item at getCount() - 1 and then redraw.
 */
package com.talbevan.meet4u;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talbevan.list.LoadingListAdapter;
import com.talbevan.meet4u.server.ChatMessage;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.response.MessageStatus;

import java.util.Date;
import java.util.List;

public class ChatMessageAdapter extends LoadingListAdapter<ChatMessage> {


	/**
	 * Count minus position of the row showing the read label, or -1 before any row has claimed it.
	 */
	private int lastReadIndex = -1;
	/**
	 * Same scheme as lastReadIndex, for the unread label.
	 */
	private int lastUnreadIndex = -1;
	ChatFragment chatFragment;
	final Profile contact;
	private int targetUserId;
	private String checkText;
	
	private View.OnClickListener avatarClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			UiUtils.openProfile(chatFragment.getActivity(), contact);
		}
	};

	public ChatMessageAdapter(ChatFragment fragment,
							  Profile contact, int targetUserId) {
		super(fragment);
		this.chatFragment = fragment;
		this.contact = contact;
		this.targetUserId = targetUserId;
		// Formatted once with targetUserId and shown on the check button of the bottom row.
		checkText = fragment.getString(R.string.message_check_format, targetUserId);

	}
	
	
	public void markLastSent() {
		// Expects at least one item; if the last message is incoming, it is left as it is.
		ChatMessage message = getItem(getCount() - 1);
		if (!message.isIncome()) {
			message.setRead(true);
			UserSession user = MeetApp.getInstance().getUserSession();
			if (user != null) {
				message.setReadDate(new Date(user.getElapsedTime()));
			}
			notifyDataSetChanged();
		}
	}
	
	public void markLastChecked() {
		ChatMessage message = getItem(getCount() - 1);
		if(!message.isIncome()) {
			// getView shows a checked outgoing message as sending, ahead of its read state.
			message.markChecked();
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage message = getItem(position);
		final ChatMessageItem item;
		if (convertView instanceof ChatMessageItem) {
			item = (ChatMessageItem) convertView;
		} else {
			item = (ChatMessageItem) inflater.inflate(
					R.layout.chat_message_item, parent, false);
			item.init();
			// initialize queries and views that never updated
			item.setUser(MeetApp.getInstance().getUserSession().getProfile());
			item.setContact(contact);
		}
		// update view contract
		item.bind(message, position);

        ViewGroup messageGroup = item.getMessageGroup();

		messageGroup.setTag(message);
        messageGroup.setOnClickListener(chatFragment);
		
		Button checkReadButton = item.getCheckReadButton();
        checkReadButton.setOnClickListener(chatFragment);
        item.getAvatarLeft().setOnClickListener(avatarClickListener);
		
		TextView checkReadStatus = item.getCheckReadStatus();
		
		
		if(message.isTextOnly()) {
			// A recycled group may have been registered for an earlier text message, so rows
			// without text-only content unregister it.
			chatFragment.registerForContextMenu(messageGroup);
		} else {
			chatFragment.unregisterForContextMenu(messageGroup);
		}
		
		
		if (!message.isIncome()) {
			if (message.isChecked()) {
				checkReadStatus.setText(R.string.sending);
				checkReadStatus.setVisibility(View.VISIBLE);
				checkReadButton.setVisibility(View.GONE);
			} else if (message.isRead()) {
				// Example: with 10 rows, a read message drawn at position 9 stores 1. Afterwards
				// only position 10 - 1 = 9, or the bottom row, gets the read label, and other read
				// rows hide it.
				if (lastReadIndex == -1 || position == getCount() - lastReadIndex ||
                        position == getCount() - 1) {
					lastReadIndex = getCount() - position;
					if (message.getReadDate() != null) {

						checkReadStatus.setText(checkReadButton.getResources()
								.getString(
                                R.string.message_read_format, message.getReadDate()));
					} else {
						checkReadStatus.setText(R.string.message_read);
					}
					checkReadStatus.setVisibility(View.VISIBLE);
					checkReadButton.setVisibility(View.GONE);
				} else {
					checkReadStatus.setVisibility(View.GONE);
					checkReadButton.setVisibility(View.GONE);
				}
			} else if (message.isUnread()) {
				// Unlike the read case, the bottom row does not always take the label here.
				if (lastUnreadIndex == -1 || position == getCount() - lastUnreadIndex) {
					lastUnreadIndex = getCount() - position;
					checkReadStatus.setText(R.string.message_unread);
					checkReadStatus.setVisibility(View.VISIBLE);
					checkReadButton.setVisibility(View.GONE);
				} else {
					checkReadStatus.setVisibility(View.GONE);
					checkReadButton.setVisibility(View.GONE);
				}
			} else {
				// An outgoing message with no status shows the check button only on the bottom
				// row.
				if (position == getCount() - 1) {
					checkReadButton.setText(checkText);
					checkReadStatus.setVisibility(View.GONE);
					checkReadButton.setVisibility(View.VISIBLE);
				} else {
					checkReadStatus.setVisibility(View.GONE);
					checkReadButton.setVisibility(View.GONE);
				}

			}
		} else {
			checkReadStatus.setVisibility(View.GONE);
			checkReadButton.setVisibility(View.GONE);
		}
		


		return item;
	}

	public void addMessage(ChatMessage chatMessage) {
		items.add(0, chatMessage);
		if (lastReadIndex != -1) {
			// Keeps the label on the same message: with 10 rows, a stored 1 means position 9; at
			// 11 rows it becomes 2, and 11 - 2 = 9 is still that message.
			lastReadIndex++;
		}
		// Counted as loaded, as a page is, so the list shows in place of the empty text.
		onPageLoaded(loadedCount + 1);
	}

	public void updateStatuses(List<MessageStatus> statusList) {
		// Only the last item is matched; statuses for other messages are ignored.
		ChatMessage message = getItem(getCount() - 1);
		for (MessageStatus status : statusList) {
			if (status.getMessageId() == message.getId()) {
				message.setRead(status.isRead());
				message.setReadDate(status.getReadDate());
				
				
				notifyDataSetChanged();
			}
		}
	}
	
	

	public void scrollToBottom() {
		
		getListView().setSelection(
				super.getCount() - 1);
	}
	
	public void reset() {
		items.clear();
		// Clearing both markers lets the next render pick fresh rows for the labels.
		lastReadIndex = -1;
		lastUnreadIndex = -1;
		notifyDataSetChanged();
	}
}
