/*
 * Runs the chat screen for one contact. It shows a paged list of messages and sends text, photos,
 * audio and video through the activity's serverApi, calling suppressDialog before each request.
 * The attachment menu holds three panels (content buttons, smiley chooser and audio recorder), and
 * setMenuVisibility and hideAttachments switch them. Those two methods work with the keyboardOpen
 * flag, which SKNotifyEditText updates, to hide or restore the activity's toolbar. The contact id
 * travels in the arguments Bundle from setContact to onCreateView, and the message adapter is
 * rebuilt in onResume whenever session flags ask for it. Server replies arrive in static nested
 * ServerCallback subclasses that hold the fragment and update its adapter.
 */
package com.talbevan.meet4u;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.talbevan.OneShotClickListener;
import com.talbevan.ImageInfo;
import com.talbevan.list.LoadingListLayout;
import com.talbevan.list.LoadingAdapterLoader;
import com.talbevan.list.LoadingListAdapter;
import com.talbevan.meet4u.server.Sound;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.ServerMessage;
import com.talbevan.meet4u.server.ChatMessage;
import com.talbevan.meet4u.server.AppConfig;
import com.talbevan.meet4u.server.BaseItem;
import com.talbevan.meet4u.server.Video;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.response.CheckStatusResponse;
import com.talbevan.meet4u.server.response.MessageListResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.LongExtra;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * onClick serves the check-read button and any view tagged with a ChatMessage. onEditorAction
 * catches the keyboard's send action, and load lets the list adapter request pages of messages.
 */
public class ChatFragment extends Fragment implements View.OnClickListener,
		TextView.OnEditorActionListener, LoadingAdapterLoader<ChatMessage> {

	/**
	 * Key for the contact's profile id in the arguments Bundle. setContact writes it and
	 * onCreateView reads it.
	 */
	private static final LongExtra contactIdExtra = new LongExtra("contactId");

	private LoadingListLayout listLayout;
	private ImageButton menuButton;
	/**
	 * Package-private so the nested listeners and callbacks can reach it. It is null until the
	 * first onResume and is replaced each time onResume rebuilds it.
	 */
	ChatMessageAdapter messageAdapter;

	private AdBannerHolder adHelper;

	/**
	 * Reports touch-down and Back to this fragment, which keeps keyboardOpen up to date.
	 */
	SKNotifyEditText messageInput;

	/**
	 * Resolved from the session state by id in onCreateView. setContact stores only the id.
	 */
	Profile contact;
	private Button sendButton;
	private ViewGroup menuLayout;
	private View photoButton;
	private View galleryButton;

	private View giftButton;
	private View drawButton;
	private View videoButton;

	private View audioButton;
	private View smileysButton;

	private View audioRecorderView;
	/**
	 * Set by onKeyboardShown and cleared by onKeyboardHidden. When true, hideAttachments leaves
	 * the toolbar hidden and setMenuVisibility hides the keyboard first.
	 */
	private boolean keyboardOpen;
	/**
	 * Text of the last message whose context menu was built. onContextItemSelected copies it to
	 * the clipboard.
	 */
	private String copiedText;

	/**
	 * Audio limit in milliseconds, taken from the config's seconds or 60 s without a config. The
	 * recorder gets it, and confirmAudio compares against it.
	 */
	private int maxAudioMillis;
	/**
	 * Price of the read check from findUnreadId. It goes to the adapter and to
	 * UiUtils.checkPoints.
	 */
	private int messageBoxId;

	/**
	 * All OneShotClickListeners on this screen share this flag. Showing or hiding the menu clears
	 * it, so the next tap is accepted again.
	 */
	private AtomicBoolean clickGuard = new AtomicBoolean(false);
	/**
	 * Panel of attachment buttons inside menuLayout. MenuButtonListener toggles it by its
	 * visibility.
	 */
	View contentView;
	/**
	 * Created in onCreateView. It is prepared in onResume, released in onPause, and
	 * SendAudioListener reads its last file name.
	 */
	VoiceMessageRecorder audioRecorder;
	View smileChooser;
	/**
	 * Created in onCreateView and queried at once. It sees activity results before the media
	 * handling does, is passed to showPromo, and is disposed in onDestroy.
	 */
	BillingManager mediaPermissions;

	/**
	 * Returns the price in points of the service named CHECK_MESSAGE_READ, ignoring case.
	 * Null entries are skipped. If the list is null or nothing matches, 1 is returned.
	 */
	private int findUnreadId() {
		List<BaseItem> list = MeetApp.getInstance().getUserSession().getBaseItems();
		String title = ServiceType.CHECK_MESSAGE_READ.getServiceId();
		if (list != null) {
			for (BaseItem price: list) {
				if (price != null && title.equalsIgnoreCase(price.getServiceName())) {
					return price.getCostInPoints();
				}
			}
		}
		return 1;
	}

	/**
	 * Hides all three panels and the menu itself. The toolbar and navigation come back only when
	 * the keyboard is not marked open.
	 */
	final void hideAttachments() {
		// The panels become INVISIBLE and keep their place inside the menu, while the menu itself
		// goes GONE and takes no space.
		contentView.setVisibility(View.INVISIBLE);
		smileChooser.setVisibility(View.INVISIBLE);
		audioRecorderView.setVisibility(View.INVISIBLE);
		menuLayout.setVisibility(View.GONE);
		// Lets the next tap on any OneShotClickListener through.
		resetClickGuard();
        if (!keyboardOpen) {
          UserActivity activity = (UserActivity) getActivity();
          activity.displayUi();
        }
	}

	/**
	 * The handler passes the returned read status to the adapter's updateStatuses.
	 */
	private void checkRead() {
		MeetActivity activity = (MeetActivity) getActivity();
		activity.suppressDialog();
		activity.serverApi.checkChatRead(contact.getProfileId(),
				new CheckReadCallback(this, activity));
	}

	/**
	 * Use this rather than the bare constructor. setContact puts the contact id into the
	 * arguments, and onCreateView cannot find the Profile without it.
	 */
	public static ChatFragment newInstance(Profile contact) {
		// force reloading messages
		MeetApp.getInstance().getSessionState().setReloadMessages(true);
		ChatFragment fragment = new ChatFragment();
        fragment.setContact(contact);
        return fragment;
	}

	/**
	 * setContact writes into getArguments(), so an empty Bundle must exist from construction.
	 * setHasOptionsMenu makes onCreateOptionsMenu run.
	 */
	public ChatFragment() {
		setArguments(new Bundle());
		setHasOptionsMenu(true);
	}

	/**
	 * Shows the menu with the given visibility for each panel. The keyboard is hidden first only
	 * when the keyboard is marked open.
	 */
	final void setMenuVisibility(int contentVisibility, int smilesVisibility,
			int audioVisibility) {
		// hideKeyboard calls displayUi through onKeyboardHidden. hideUi at the end of this method
		// therefore has to come last so the toolbar stays hidden while the menu is open.
		if (keyboardOpen) {
			hideKeyboard();
        }
		// The callers shown pass VISIBLE for one panel and INVISIBLE for the others. For example,
		// MenuButtonListener passes (VISIBLE, INVISIBLE, INVISIBLE).
		contentView.setVisibility(contentVisibility);
		smileChooser.setVisibility(smilesVisibility);
		audioRecorderView.setVisibility(audioVisibility);
		menuLayout.setVisibility(View.VISIBLE);
		resetClickGuard();
		UserActivity activity = (UserActivity) getActivity();
		activity.hideUi();
	}

	/**
	 * GONE rather than INVISIBLE, so unavailable buttons take no room in the layout.
	 */
	private void setVisible(View view, boolean on) {
		if (on) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * The message is not added to the list here. SendButtonListener adds it first and passes -1 as
	 * giftId for plain text. ChatResponseHandler receives the adapter to update.
	 */
	void sendMessage(ChatMessage msg, long giftId) {
		MeetActivity activity = (MeetActivity) getActivity();
		activity.suppressDialog();
		activity.serverApi.sendChatMessage(contact.getProfileId(), msg, giftId,
				new ChatResponseHandler(activity, messageAdapter));
	}

	private void sendVideo(File video) {
		MeetActivity activity = (MeetActivity) getActivity();
		activity.suppressDialog();
		// An empty-text placeholder typed as video goes into the list before the upload starts, so
		// it shows at once.
		ChatMessage msg = new ChatMessage("");
		msg.setType("video");
		messageAdapter.addMessage(msg);
		activity.serverApi.sendChatVideo(contact.getProfileId(), msg, video,
				new ChatResponseHandler(activity, messageAdapter));
	}

	/**
	 * Same pattern as sendVideo: a placeholder audio message is added first, then the file named
	 * audioName is resolved through MeetApp.getFile and uploaded.
	 */
	void sendAudio(String audioName) {
		MeetActivity activity = (MeetActivity) getActivity();
		activity.suppressDialog();
		ChatMessage msg = new ChatMessage("");
		msg.setType("audio");
		messageAdapter.addMessage(msg);
		File audio = MeetApp.getInstance().getFile(audioName);
		activity.serverApi.sendChatAudio(contact.getProfileId(), msg, audio,
				new ChatResponseHandler(activity, messageAdapter));
	}

	private void resetClickGuard() {
		clickGuard.set(false);
	}

	/**
	 * Called by SKNotifyEditText on touch-down. keyboardOpen is set before hideAttachments, so
	 * hideAttachments skips displayUi and the toolbar stays hidden.
	 */
	protected void onKeyboardShown() {
		keyboardOpen = true;
		hideAttachments();
		UserActivity activity = (UserActivity) getActivity();
		activity.hideUi();
	}

	/**
	 * Marks the adapter's last message as sent. It does nothing before the first onResume creates
	 * the adapter.
	 */
	protected void sendPending() {
		if (messageAdapter != null) {
			messageAdapter.markLastSent();
		}
	}

	/**
	 * Unlike hideAttachments, this always brings back the toolbar and navigation.
	 */
	protected void onKeyboardHidden() {
		keyboardOpen = false;
		UserActivity activity = (UserActivity) getActivity();
		activity.displayUi();
	}

	/**
	 * The message is added and shown before the request is made. An ImageLoadException only shows a
	 * toast.
	 */
	public void sendPhoto(Uri uri) {
		ChatMessage msg = new ChatMessage("");
		// Without a Uri the message carries no image.
		if (uri != null) {
			msg.setImage(new Image(uri));
		}
		messageAdapter.addMessage(msg);
		messageAdapter.scrollToBottom();

		MeetActivity activity = (MeetActivity) getActivity();
		activity.suppressDialog();
		try {
			// PhotoSentCallback only redraws the list. The message was already added above.
			activity.serverApi.attachPhoto(contact.getProfileId(), uri, msg,
					new PhotoSentCallback(this, activity));
		} catch (ImageLoadException e) {
			Toast.makeText(activity, R.string.cant_send_photo,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Forwards offset and a fixed 20 to getChatMessages. MessagePageCallback adds the result to the
	 * adapter.
	 */
	@Override
	public void load(final LoadingListAdapter<ChatMessage> adapter, int offset) {
		// The page size is fixed at 20. For example, offset 40 asks for messages 40 to 59 of this
		// contact's chat.
		MeetActivity activity = (MeetActivity) getActivity();
        activity.suppressDialog();
		activity.serverApi.getChatMessages(contact.getProfileId(), offset, 20,
				new MessagePageCallback(this, activity));
	}

	/**
	 * Handles an incoming message for this chat. It is added to the list and the contact's
	 * new-message count is reset. markChatRead then tells the server it was seen, with a plain
	 * ServerCallback that does nothing further.
	 */
	protected void onServerMessage(ServerMessage msg) {
		messageAdapter.addMessage(msg.getMessage());
		contact.resetNewMessages();

		MeetActivity activity = (MeetActivity) getActivity();
		activity.suppressDialog();
		activity.serverApi.markChatRead(contact.getProfileId(), new ServerCallback(activity));
	}

	/**
	 * Returns whether the menu was open and closes it if so, so a caller can tell whether anything
	 * was dismissed.
	 */
	public boolean hideMenuIfVisible() {
		boolean visible = menuLayout.getVisibility() == View.VISIBLE;
		if (visible) {
			hideAttachments();
		}
		return visible;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent data) {

		// Media results are handled only when BillingManager does not claim the request and the
		// result is RESULT_OK.
		if (!mediaPermissions.handleActivityResult(requestCode, resultCode, data)) {
			if (resultCode == Activity.RESULT_OK) {
				// ChatVideoButtonListener starts VideoCapture with request code 5.
				if (requestCode == 5) {
					Uri video = data.getData();
					// The file is built from the Uri's path.
					sendVideo(new File(video.getPath()));
					messageAdapter.scrollToBottom();
				} else {
					Uri uri = null;
					// Request code 2 takes the Uri straight from the intent data. Any other code
					// goes to the photo capturer, which may return null and then nothing is shown.
					if (requestCode == 2) {
						uri = data.getData();
					} else {
						ImageInfo picInfo = MeetApp.getPhotoCapturer().onActivityResult(
								getActivity(), requestCode, resultCode, data);
						if (picInfo != null) {
							uri = picInfo.getUri();
						}
					}
					// The photo is not sent here. PhotoSendDialog asks first.
					if (uri != null) {
						PhotoSendDialog dialog = new PhotoSendDialog();
						dialog.setPhoto(uri);
						dialog.show(getFragmentManager(), "sendPhotoDialog");
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Goes on only when checkPoints returns false for the check's price. The last outgoing
		// message is marked checked before the read status is requested.
		if (v.getId() == R.id.check_read_btn) {
            if (!UiUtils
                    .checkPoints((Context) getActivity(),
                            messageBoxId)) {
                messageAdapter.markLastChecked();
                checkRead();
            }
		} else {
            // Message rows carry their Message as the tag, and its kind decides which viewer
            // opens. The image viewer opens only for messages that are neither gift nor wink.
            Object holder = v.getTag();
            if (holder instanceof ChatMessage) {
                ChatMessage msg = (ChatMessage) holder;
                if (msg.isAudio()) {
                    Sound audio = msg.getAudio();
                    if (audio != null) {
                          AudioPlayerDialog.show(getActivity(), audio);
                    }
                } else if (msg.isVideo()) {
                    Video video = msg.getVideo();
                    if (video != null) {
                        VideoPlayerDialog.show(getActivity(), video);
                    }
                } else if (!msg.isGift() && !msg.isWink()) {
                    Image image = msg.getImage();
                    if (image != null) {
                        PrivatePhotoActivity.start(getActivity(), image);
                    }
                }
            }
        }
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any selected context item counts as Copy when copiedText is set, because
		// onCreateContextMenu adds only that one item.
		boolean consumed = false;
		if (copiedText != null) {
			consumed = true;
			// ClipData needs API 11 and up, which the SuppressLint allows here. Older devices use
			// the deprecated android.text.ClipboardManager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Chat message",
						copiedText);
				clipboard.setPrimaryClip(clip);
			} else {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(copiedText);
			}
		}
		return consumed;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only rows that contain an R.id.text view get a Copy item. Their text is captured now
		// because onContextItemSelected receives no view.
		TextView messageText = (TextView) v.findViewById(R.id.text);
		if (messageText != null) {
			menu.add(android.R.string.copy);
			copiedText = messageText.getText().toString();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		UserSession session = MeetApp.getInstance().getUserSession();
		// The chat menu, including the clear item, appears only while the session has a profile.
		if (session.getProfile() != null) {
			inflater.inflate(R.menu.chat_menu, menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_fragment, container, false);
		// Restores the photo capturer state written by onSaveInstanceState, so a capture started
		// before the activity was recreated can still finish in onActivityResult.
		if (savedInstanceState != null) {
			Bundle savedState = savedInstanceState.getBundle("photoChooser");
			if (savedState != null) {
				MeetApp.getPhotoCapturer().restoreState(savedState);
			}
		}
		final MeetActivity activity = (MeetActivity) getActivity();

		Bundle args = getArguments();
		long contactId = contactIdExtra.get(args);
		contact = MeetApp.getInstance().getSessionState()
				.getProfileById(contactId);

		listLayout = (LoadingListLayout) ViewFinder.find(view,
				R.id.list_group);

		menuButton = (ImageButton) ViewFinder
				.find(view, R.id.menu_btn);

		// Every button listener below shares clickGuard, so one accepted tap blocks the rest until
		// the menu opens or closes or the listener resets.
		menuButton.setOnClickListener(new MenuButtonListener(this, clickGuard));

		smileysButton = ViewFinder.find(view, R.id.smileys_btn);
		smileysButton.setOnClickListener(new SmileysButtonListener(this, clickGuard));

		messageInput = (SKNotifyEditText) ViewFinder.find(view,
				R.id.message);

		messageInput.setOnEditorActionListener(this);
		// Gives the input a back-reference for keyboard events. It must be set before any touch or
		// Back reaches the view.
		messageInput.setShowHideListener(this);

		sendButton = (Button) ViewFinder.find(view, R.id.send);
		sendButton.setOnClickListener(new SendButtonListener(this, clickGuard, activity));

		menuLayout = (ViewGroup) ViewFinder.find(view, R.id.menu);

		photoButton = ViewFinder.find(menuLayout, R.id.photo_btn);
		photoButton.setOnClickListener(new ChatPhotoButtonListener(this, clickGuard, activity));

		galleryButton = ViewFinder.find(menuLayout, R.id.gallery_btn);
		galleryButton.setOnClickListener(new ChatGalleryButtonListener(this, clickGuard, activity));

		giftButton = ViewFinder.find(menuLayout, R.id.gift_btn);
		giftButton.setOnClickListener(new GiftButtonListener(this, clickGuard));

		drawButton = ViewFinder.find(menuLayout, R.id.draw_btn);
		drawButton.setOnClickListener(new ChatDrawButtonListener(this, clickGuard, activity));

		audioButton = ViewFinder.find(menuLayout, R.id.audio_btn);
		audioButton.setOnClickListener(new ChatAudioButtonListener(this, clickGuard, activity));

		videoButton = ViewFinder.find(menuLayout, R.id.video_btn);
		videoButton.setOnClickListener(new ChatVideoButtonListener(this, clickGuard, activity));

		contentView = ViewFinder.find(menuLayout, R.id.content);
		smileChooser = ViewFinder.find(menuLayout, R.id.smile_chooser);
		audioRecorderView = ViewFinder.find(menuLayout, R.id.audio_recorder);

		UserSession session = MeetApp.getInstance().getUserSession();
		AppConfig config = session.getConfig();

		// The photo button needs a camera. Audio needs a microphone plus the config flag, and
		// video needs a camera plus the config flag. Without a config, audio and video are hidden.
		setVisible(photoButton, UiUtils.hasCamera(activity));
		setVisible(audioButton, UiUtils.hasMicrophone(activity)
				&& config != null && config.isRecordAudioEnabled());
		setVisible(videoButton, UiUtils.hasCamera(activity)
				&& config != null && config.isRecordVideoEnabled());

		// For example, a config of 90 seconds gives 90000 ms and no config gives 60000 ms.
		maxAudioMillis = (config != null ? config.getMaxAudioDurationSec()
				: 60) * 1000;

		// The recorder gets the limit and binds to the audio panel found inside the menu.
		audioRecorder = new VoiceMessageRecorder(this, maxAudioMillis);
		audioRecorder.bindViews(audioRecorderView);

		adHelper = new AdBannerHolder(
				(AdView) ViewFinder.find(view, R.id.ad_banner));
		adHelper.load();

        mediaPermissions = new BillingManager(activity);
		mediaPermissions.queryPurchases();

		return view;
	}

	@Override
	public void onDestroy() {
		// The adapter exists only after onResume. adHelper and mediaPermissions are created in
		// onCreateView.
		if (messageAdapter != null) {
			messageAdapter.reset();
		}
		adHelper.destroy();
		mediaPermissions.dispose();

		super.onDestroy();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean rc = false;
		// Only the IME send action is taken. It reuses the send button's click path, closes the
		// keyboard and returns true. Other actions return false for default handling.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			sendButton.performClick();
			hideKeyboard();
			onKeyboardHidden();
			rc = true;
		}
		return rc;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Clear deletes the chat with this contact on the server and empties the list at once,
		// without waiting for the reply.
		if (item.getItemId() == R.id.clear) {
			MeetActivity activity = (MeetActivity) getActivity();
			activity.suppressDialog();
			activity.serverApi.deleteChatContact(contact.getProfileId(),
					new ServerCallback(
							activity));
			messageAdapter.reset();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPause() {
		// The ad pauses before super.onPause. The recorder is released after it, and onResume
		// prepares it again.
		adHelper.pause();
		super.onPause();

		audioRecorder.releaseRecorder();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The contact's new-message count is taken off the user's unread count. For example, 3
		// new messages with 10 unread leaves 7. The count is then cleared and the chats-list flag
		// is set.
		int newMessages = contact.getNewMessagesCount();
		if (newMessages > 0) {
			UserSession session = MeetApp.getInstance().getUserSession();
			session.setUnreadMessages(session.getUnreadMessages() - newMessages);
			contact.resetNewMessages();
			MeetApp.getInstance().getSessionState().setChatListStale(true);
		}
		// The adapter is rebuilt when the chat is dirty, a reload was requested (as newInstance
		// does), or no adapter exists yet. The old one is reset first.
		SessionState sessionState = MeetApp.getInstance().getSessionState();
		if (sessionState.isChatDirty() || sessionState.isReloadMessages()
				|| messageAdapter == null) {
			if (messageAdapter != null) {
				messageAdapter.reset();
			}
			// The check price is read again from the session on each rebuild.
			messageBoxId = findUnreadId();
			messageAdapter = new ChatMessageAdapter(this,
					contact, messageBoxId);
			String emptyText = getResources().getString(R.string.no_messages,
					contact.getNameAndAge());
			// The adapter starts empty. Pages arrive through load.
			messageAdapter.setup(listLayout, null, new ArrayList<ChatMessage>());
			messageAdapter.setEmptyMessage(emptyText);
			// Only the reload flag is cleared here. The dirty flag is left as it is.
			sessionState.setReloadMessages(false);
		}

		audioRecorder.prepareRecorder();
		adHelper.resume();
		// The menu starts closed on every resume.
		hideAttachments();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Bundle chooser = new Bundle();
		MeetApp.getPhotoCapturer().saveState(chooser);
		// Stored under the key that onCreateView reads back.
		outState.putBundle("photoChooser", chooser);
	}

	public void confirmAudio() {
		// The duration is compared in the same unit as maxAudioMillis. With a 60000 limit, 1200
		// gives the too-short dialog, 45000 the normal prompt, and 70000 the over-length prompt.
		// Yes goes to SendAudioListener.
		long duration = audioRecorder.getDuration();
		if (duration > 1500) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.send_audio_title);
			if (duration > maxAudioMillis) {
				builder.setMessage(R.string.send_max_duration_audio_msg);
			} else {
				builder.setMessage(R.string.send_audio_msg);
			}

			builder.setPositiveButton(R.string.yes,
					new SendAudioListener(this));
			builder.setNegativeButton(R.string.no, null);
			builder.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.short_audio_title);
			builder.setMessage(R.string.short_audio_msg);
			builder.setNeutralButton(android.R.string.ok, null);
			builder.show();
		}
	}

	/**
	 * Through onKeyboardHidden this also clears keyboardOpen and shows the toolbar and navigation.
	 */
	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
		onKeyboardHidden();
	}

	public void setContact(Profile contact) {
		// Only the id is stored. getArguments must already hold a Bundle, which the constructor
		// provides.
		contactIdExtra.put(getArguments(), contact.getProfileId());
	}

	/**
	 * Toggles the content panel of the attachment menu.
	 */
	static class MenuButtonListener extends OneShotClickListener {
		final ChatFragment fragment;

		MenuButtonListener(ChatFragment chatfragment, AtomicBoolean atomicboolean)
		{
			super(atomicboolean);
			fragment = chatfragment;
		}

		@Override
		public void onClicked(View view)
		{
			// An open content panel closes the whole menu. Otherwise the menu opens on the content
			// panel, which also switches away from the smiley or audio panel.
			if (fragment.contentView.getVisibility() == View.VISIBLE)
			{
				fragment.hideAttachments();
				return;
			} else
			{
				fragment.setMenuVisibility(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
				return;
			}
		}
	}

	/**
	 * Handles one page from getChatMessages. The returned messages go to the adapter together with the
	 * server's total count.
	 */
	static class MessagePageCallback extends ServerCallback {
		final ChatFragment fragment;

		MessagePageCallback(ChatFragment chatfragment, MeetActivity meetactivity)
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

	/**
	 * Yes button of confirmAudio. It sends the recorder's last file, scrolls to it and closes the
	 * menu.
	 */
	static class SendAudioListener
		implements DialogInterface.OnClickListener {
		final ChatFragment fragment;

		SendAudioListener(ChatFragment chatfragment) {
			fragment = chatfragment;
		}

		@Override
		public void onClick(DialogInterface dialoginterface, int which) {
			fragment.sendAudio(fragment.audioRecorder.getLastFileName());
			fragment.messageAdapter.scrollToBottom();
			fragment.hideAttachments();
		}
	}

	/**
	 * Reply to attachPhoto, which needs nothing more than a redraw of the list.
	 */
	static class PhotoSentCallback extends ServerCallback
	{

		final ChatFragment fragment;

		PhotoSentCallback(ChatFragment chatfragment, MeetActivity meetactivity)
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

	/**
	 * Reply to checkChatRead. The returned status becomes the adapter's last-read marker.
	 */
	static class CheckReadCallback extends ServerCallback {
		final ChatFragment fragment;

		CheckReadCallback(ChatFragment chatfragment, MeetActivity meetactivity)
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

	/**
	 * Binds a new SmileyChooser to the input on every tap, then toggles the smiley panel.
	 */
	static class SmileysButtonListener extends OneShotClickListener {
		final ChatFragment fragment;

		SmileysButtonListener(ChatFragment chatfragment, AtomicBoolean atomicboolean)
		{
			super(atomicboolean);
			fragment = chatfragment;
		}

		@Override
		public void onClicked(View view)
		{
			(new SmileyChooser(fragment.messageInput)).bind(fragment.smileChooser);
			// An open smiley panel closes the menu. Otherwise the menu opens showing only the
			// smiley panel.
			if (fragment.smileChooser.getVisibility() == View.VISIBLE)
			{
				fragment.hideAttachments();
				return;
			} else
			{
				fragment.setMenuVisibility(View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
				return;
			}
		}
	}

	/**
	 * Send button. While a promo is pending, the keyboard is hidden and showPromo runs, and the
	 * typed text stays. Otherwise trimmed empty input sends nothing, but the field is still cleared.
	 */
	static class SendButtonListener extends OneShotClickListener {
		/**
		 * The normal branch ends with reset(), which releases the shared guard so the next send is
		 * accepted. The promo branch does not reset, so the guard stays set until the menu is
		 * shown or hidden.
		 */
		final MeetActivity activity;
		final ChatFragment fragment;

		SendButtonListener(ChatFragment chatfragment, AtomicBoolean atomicboolean, MeetActivity meetactivity)
		{
			super(atomicboolean);
			fragment = chatfragment;
			activity = meetactivity;
		}

		@Override
		public void onClicked(View view)
		{
			if (activity.isPromoPending())
			{
				((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(fragment.messageInput.getWindowToken(), 0);
				activity.showPromo(fragment.mediaPermissions, fragment.contact);
			} else
			{
				String text = fragment.messageInput.getText().toString().trim();
				if (text.length() > 0)
				{
					ChatMessage msg = new ChatMessage(text);
					fragment.messageAdapter.addMessage(msg);
					// -1 marks a plain text message with no gift.
					fragment.sendMessage(msg, -1L);
					fragment.messageAdapter.scrollToBottom();
				}
				fragment.messageInput.setText("");
				reset();
			}
		}
	}

	/**
	 * Gift button. It closes the attachment menu, which brings back the toolbar and the tabs, and asks
	 * the activity to show the GIVE_GIFT profile action.
	 */
	static class GiftButtonListener extends OneShotClickListener {
		final ChatFragment fragment;

		GiftButtonListener(ChatFragment chatfragment, AtomicBoolean atomicboolean)
		{
			super(atomicboolean);
			fragment = chatfragment;
		}

		@Override
		public void onClicked(View view)
		{
			fragment.hideAttachments();
			((UserActivity)fragment.getActivity()).showFragment(ProfileAction.GIVE_GIFT);
		}
	}

	/**
	 * EditText that reports keyboard use to its fragment. setShowHideListener must run before any
	 * touch-down or Back, since both call into the fragment; onCreateView sets it right after
	 * finding the view.
	 */
	public static class SKNotifyEditText extends EditText
	{

		private ChatFragment fragment;

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent keyevent)
		{
			// Back marks the keyboard closed before the IME handles the key. The event still goes on to
			// the default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				fragment.onKeyboardHidden();
			}
			return super.onKeyPreIme(keyCode, keyevent);
		}

		@Override
		public boolean onTouchEvent(MotionEvent motionevent)
		{
			// A touch down marks the keyboard open. The touch is still handled normally.
			if (MotionEventCompat.getActionMasked(motionevent) == MotionEvent.ACTION_DOWN)
			{
				fragment.onKeyboardShown();
			}
			return super.onTouchEvent(motionevent);
		}

		public void setShowHideListener(ChatFragment chatfragment)
		{
			fragment = chatfragment;
		}

		public SKNotifyEditText(Context context)
		{
			super(context);
		}

		/**
		 * Layout inflation calls the two- and three-argument constructors.
		 */
		public SKNotifyEditText(Context context, AttributeSet attributeset)
		{
			super(context, attributeset);
		}

		public SKNotifyEditText(Context context, AttributeSet attributeset, int defStyle)
		{
			super(context, attributeset, defStyle);
		}
	}
}
