package com.talbevan.meet4u;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.talbevan.ImageResult;
import com.talbevan.list.LoadingListLayout;
import com.talbevan.list.PageLoader;
import com.talbevan.list.PagedAdapter;
import com.talbevan.meet4u.server.Audio;
import com.talbevan.meet4u.server.Contact;
import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.IncomingMessage;
import com.talbevan.meet4u.server.Message;
import com.talbevan.meet4u.server.ServerConfig;
import com.talbevan.meet4u.server.ServicePrice;
import com.talbevan.meet4u.server.Video;
import com.talbevan.util.Views;
import com.talbevan.util.args.LongArg;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Chat screen for one contact. It loads messages from the server page by page, sends text and
 * media, and toggles the attachment menu below the input.
 */
public class ChatFragment extends Fragment implements View.OnClickListener,
		TextView.OnEditorActionListener, PageLoader<Message> {

	/**
	 * The contact's user id lives in the arguments bundle, so it survives recreation of the
	 * fragment. onCreateView reads it back.
	 */
	private static final LongArg contactIdExtra = new LongArg("contactId");

	private LoadingListLayout listLayout;
	private ImageButton menuButton;
	MessagesAdapter messageAdapter;

	private AdBanner adHelper;

	ChatFragment$SKNotifyEditText messageInput;

	Contact contact;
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
	private boolean chooserOpen;
	private String copiedText;

	private int maxAudioMillis;
	private int messageBoxId;

	/**
	 * All GuardedClickListeners on this screen share this flag. Showing or hiding the menu clears
	 * it, so the next tap is accepted again.
	 */
	private AtomicBoolean clickGuard = new AtomicBoolean(false);
	View contentView;
	AudioRecorder audioRecorder;
	View smileChooser;
	MediaPermissions mediaPermissions;

	/**
	 * Returns the id of the service price whose title matches CHECK_MESSAGE_READ, ignoring case.
	 * Null entries are skipped. If the list is null or nothing matches, 1 is returned.
	 */
	private int findUnreadId() {
		List<ServicePrice> list = MeetApp.getAppState().getUserSession().getItems();
		String title = ServiceType.CHECK_MESSAGE_READ.getTitle();
		if (list != null) {
			for (ServicePrice price: list) {
				if (price != null && title.equalsIgnoreCase(price.getTitle())) {
					return price.getId();
				}
			}
		}
		return 1;
	}

	/**
	 * Hides all three panels and the menu itself. The balance is requested only when the chooser
	 * is not marked open.
	 */
	final void hideAttachments() {
		contentView.setVisibility(View.INVISIBLE);
		smileChooser.setVisibility(View.INVISIBLE);
		audioRecorderView.setVisibility(View.INVISIBLE);
		menuLayout.setVisibility(View.GONE);
		resetClickGuard();
        if (!chooserOpen) {
          UserActivity activity = (UserActivity) getActivity();
          activity.requestBalance();
        }
	}

	/**
	 * The handler passes the returned read status to the adapter's setLastRead.
	 */
	private void checkRead() {
		MeetActivity activity = (MeetActivity) getActivity();
		activity.suppressDialog();
		activity.requestSender.checkReadStatus(contact.getUserId(),
				new ChatFragment$5(this, activity));
	}

	/**
	 * The reload flag is set before the fragment exists, so the next onResume builds a new adapter
	 * instead of reusing the old one.
	 */
	public static ChatFragment newInstance(Contact contact) {
		// force reloading messages
		MeetApp.getAppState().getSessionState().setReloadMessages(true);
		ChatFragment fragment = new ChatFragment();
        fragment.setContact(contact);
        return fragment;
	}

	/**
	 * setContact writes into getArguments(), so the bundle has to exist from construction on.
	 */
	public ChatFragment() {
		setArguments(new Bundle());
		setHasOptionsMenu(true);
	}

	/**
	 * Shows the menu with the given visibility for each panel. The keyboard is hidden first only
	 * when the chooser is marked open.
	 */
	final void setMenuVisibility(int contentVisibility, int smilesVisibility,
			int audioVisibility) {
		if (chooserOpen) {
			hideKeyboard();
        }
		contentView.setVisibility(contentVisibility);
		smileChooser.setVisibility(smilesVisibility);
		audioRecorderView.setVisibility(audioVisibility);
		menuLayout.setVisibility(View.VISIBLE);
		resetClickGuard();
		UserActivity activity = (UserActivity) getActivity();
		activity.onMenuShown();
	}

	private void setVisible(View view, boolean on) {
		if (on) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * The send button passes -1 as giftId for plain text.
	 */
	void sendMessage(Message msg, long giftId) {
		MeetActivity activity = (MeetActivity) getActivity();
		activity.suppressDialog();
		activity.requestSender.sendMessage(contact.getUserId(), msg, giftId,
				new SendMessageHandler(activity, messageAdapter));
	}

	/**
	 * The message is added to the list with empty text before the upload starts, so it shows at
	 * once.
	 */
	private void sendVideo(File video) {
		MeetActivity activity = (MeetActivity) getActivity();
		activity.suppressDialog();
		Message msg = new Message("");
		msg.setMediaType("video");
		messageAdapter.addMessage(msg);
		activity.requestSender.sendVideoMessage(contact.getUserId(), msg, video,
				new SendMessageHandler(activity, messageAdapter));
	}

	/**
	 * audioName is turned into a File through the app state.
	 */
	void sendAudio(String audioName) {
		MeetActivity activity = (MeetActivity) getActivity();
		activity.suppressDialog();
		Message msg = new Message("");
		msg.setMediaType("audio");
		messageAdapter.addMessage(msg);
		File audio = MeetApp.getAppState().getFile(audioName);
		activity.requestSender.sendAudioMessage(contact.getUserId(), msg, audio,
				new SendMessageHandler(activity, messageAdapter));
	}

	private void resetClickGuard() {
		clickGuard.set(false);
	}

	protected void openChooser() {
		chooserOpen = true;
		hideAttachments();
		UserActivity activity = (UserActivity) getActivity();
		activity.onMenuShown();
	}

	/**
	 * The adapter is created in onResume, so it can still be null here.
	 */
	protected void sendPending() {
		if (messageAdapter != null) {
			messageAdapter.markLastSent();
		}
	}

	/**
	 * Unlike hideAttachments, this always requests the balance.
	 */
	protected void closeChooser() {
		chooserOpen = false;
		UserActivity activity = (UserActivity) getActivity();
		activity.requestBalance();
	}

	/**
	 * The message is added and shown before the request is made. A PhotoSendException only shows a
	 * toast.
	 */
	public void sendPhoto(Uri uri) {
		Message msg = new Message("");
		if (uri != null) {
			msg.setImage(new Image(uri));
		}
		messageAdapter.addMessage(msg);
		messageAdapter.refresh();

		MeetActivity activity = (MeetActivity) getActivity();
		activity.suppressDialog();
		try {
			activity.requestSender.sendPhotoMessage(contact.getUserId(), uri, msg,
					new ChatFragment$4(this, activity));
		} catch (PhotoSendException e) {
			Toast.makeText(activity, R.string.cant_send_photo,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Forwards limit and a fixed 20 to loadMessages. ChatFragment$2 adds the result to the
	 * adapter.
	 */
	@Override
	public void loadPage(final PagedAdapter<Message> pagination, int limit) {
		MeetActivity activity = (MeetActivity) getActivity();
        activity.suppressDialog();
		activity.requestSender.loadMessages(contact.getUserId(), limit, 20,
				new ChatFragment$2(this, activity));
	}

	/**
	 * A pushed message is added to the list. The contact's new-message count is cleared and the
	 * server is told the message was read.
	 */
	protected void onServerMessage(IncomingMessage msg) {
		messageAdapter.addMessage(msg.getMessage());
		contact.resetNewMessages();

		MeetActivity activity = (MeetActivity) getActivity();
		activity.suppressDialog();
		activity.requestSender.markAsRead(contact.getUserId(), new ResponseHandler(activity));
	}

	/**
	 * Returns true only if the menu was open and is now hidden.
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

		// MediaPermissions gets the first chance at every result. Other results are handled only
		// when they are RESULT_OK.
		if (!mediaPermissions.handleResult(requestCode, resultCode, data)) {
			if (resultCode == Activity.RESULT_OK) {
				// ChatFragment$13 starts VideoCapture with request code 5.
				if (requestCode == 5) {
					Uri video = data.getData();
					sendVideo(new File(video.getPath()));
					messageAdapter.refresh();
				} else {
					Uri uri = null;
					// Code 2 comes from DrawPictureActivity, and its URI is used as is. Any other
					// code is resolved through the image picker.
					if (requestCode == 2) {
						uri = data.getData();
					} else {
						ImageResult picInfo = MeetApp.getImagePicker().getImageInfo(
								getActivity(), requestCode, resultCode, data);
						if (picInfo != null) {
							uri = picInfo.getUri();
						}
					}
					// The photo is not sent here. SendPhotoDialog asks first.
					if (uri != null) {
						SendPhotoDialog dialog = new SendPhotoDialog();
						dialog.setUri(uri);
						dialog.show(getFragmentManager(), "sendPhotoDialog");
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Goes on only when checkMessageLimit returns false for the current message box id. The
		// list is cleared before the read status is requested.
		if (v.getId() == R.id.check_read_btn) {
            if (!FeatureChecks
                    .checkMessageLimit((Context) getActivity(),
                            messageBoxId)) {
                messageAdapter.clear();
                checkRead();
            }
		} else {
            // Message rows carry their Message as the tag, and its kind decides which viewer
            // opens. The image viewer opens only for messages that are neither photo nor wink.
            Object holder = v.getTag();
            if (holder instanceof Message) {
                Message msg = (Message) holder;
                if (msg.isAudio()) {
                    Audio audio = msg.getAudio();
                    if (audio != null) {
                          AudioPlayer.show(getActivity(), audio);
                    }
                } else if (msg.isVideo()) {
                    Video video = msg.getVideo();
                    if (video != null) {
                        VideoPlayer.show(getActivity(), video);
                    }
                } else if (!msg.isPhoto() && !msg.isWink()) {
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
		boolean consumed = false;
		// copiedText is set in onCreateContextMenu. Whenever it is set, any selected item is
		// treated as Copy.
		if (copiedText != null) {
			consumed = true;
			// ClipData exists from Honeycomb on. Older releases use the text clipboard instead.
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
		// Only rows that have an R.id.text view get a Copy item.
		TextView messageText = (TextView) v.findViewById(R.id.text);
		if (messageText != null) {
			menu.add(android.R.string.copy);
			copiedText = messageText.getText().toString();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The chat menu is inflated only while a current user is set.
		UserSession session = MeetApp.getAppState().getUserSession();
		if (session.getCurrentUser() != null) {
			inflater.inflate(R.menu.chat_menu, menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_fragment, container, false);
		// Restores the image picker state that onSaveInstanceState stored under "photoChooser".
		if (savedInstanceState != null) {
			Bundle savedState = savedInstanceState.getBundle("photoChooser");
			if (savedState != null) {
				MeetApp.getImagePicker().restoreState(savedState);
			}
		}
		final MeetActivity activity = (MeetActivity) getActivity();

		Bundle args = getArguments();
		// contact is looked up in session state by id, not taken from the object given to
		// newInstance.
		long contactId = contactIdExtra.get(args);
		contact = MeetApp.getAppState().getSessionState()
				.getProfile(contactId);

		listLayout = (LoadingListLayout) Views.find(view,
				R.id.list_group);

		menuButton = (ImageButton) Views
				.find(view, R.id.menu_btn);

		menuButton.setOnClickListener(new ChatFragment$1(this, clickGuard));

		smileysButton = Views.find(view, R.id.smileys_btn);
		smileysButton.setOnClickListener(new ChatFragment$6(this, clickGuard));

		messageInput = (ChatFragment$SKNotifyEditText) Views.find(view,
				R.id.message);

		messageInput.setOnEditorActionListener(this);
		messageInput.setShowHideListener(this);

		sendButton = (Button) Views.find(view, R.id.send);
		sendButton.setOnClickListener(new ChatFragment$7(this, clickGuard, activity));

		menuLayout = (ViewGroup) Views.find(view, R.id.menu);

		photoButton = Views.find(menuLayout, R.id.photo_btn);
		photoButton.setOnClickListener(new ChatFragment$8(this, clickGuard, activity));

		galleryButton = Views.find(menuLayout, R.id.gallery_btn);
		galleryButton.setOnClickListener(new ChatFragment$9(this, clickGuard, activity));

		giftButton = Views.find(menuLayout, R.id.gift_btn);
		giftButton.setOnClickListener(new ChatFragment$10(this, clickGuard));

		drawButton = Views.find(menuLayout, R.id.draw_btn);
		drawButton.setOnClickListener(new ChatFragment$11(this, clickGuard, activity));

		audioButton = Views.find(menuLayout, R.id.audio_btn);
		audioButton.setOnClickListener(new ChatFragment$12(this, clickGuard, activity));

		videoButton = Views.find(menuLayout, R.id.video_btn);
		videoButton.setOnClickListener(new ChatFragment$13(this, clickGuard, activity));

		contentView = Views.find(menuLayout, R.id.content);
		smileChooser = Views.find(menuLayout, R.id.smile_chooser);
		audioRecorderView = Views.find(menuLayout, R.id.audio_recorder);

		UserSession session = MeetApp.getAppState().getUserSession();
		ServerConfig config = session.getConfig();

		// The video button uses the photo check plus the config flag. With no config, both audio
		// and video stay hidden.
		setVisible(photoButton, FeatureChecks.isPhotoAllowed(activity));
		setVisible(audioButton, FeatureChecks.isAudioAllowed(activity)
				&& config != null && config.isRecordAudioEnabled());
		setVisible(videoButton, FeatureChecks.isPhotoAllowed(activity)
				&& config != null && config.isRecordVideoEnabled());

		// The limit defaults to 60 s when there is no config. A config value of 90 gives 90000 ms.
		maxAudioMillis = (config != null ? config.getMaxAudioDurationSec()
				: 60) * 1000;

		audioRecorder = new AudioRecorder(this, maxAudioMillis);
		audioRecorder.setView(audioRecorderView);

		MeetApp.getAppState();
		adHelper = new AdBanner(
				(AdView) Views.find(view, R.id.ad_banner));
		adHelper.loadAd();

        mediaPermissions = new MediaPermissions(activity);
		mediaPermissions.init();

		return view;
	}

	/**
	 * messageAdapter is null if onResume never ran.
	 */
	@Override
	public void onDestroy() {
		if (messageAdapter != null) {
			messageAdapter.reset();
		}
		adHelper.destroy();
		mediaPermissions.release();

		super.onDestroy();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean rc = false;
		// The Send action goes through performClick, so it passes the same click guard as a tap on
		// the button.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			sendButton.performClick();
			hideKeyboard();
			closeChooser();
			rc = true;
		}
		return rc;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.clear) {
			MeetActivity activity = (MeetActivity) getActivity();
			activity.suppressDialog();
			activity.requestSender.clearChat(contact.getUserId(),
					new ResponseHandler(
							activity));
			// The local list is reset right away, without waiting for the server's reply.
			messageAdapter.reset();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPause() {
		// Ads pause before super.onPause. The recorder pauses after it.
		adHelper.pause();
		super.onPause();

		audioRecorder.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The contact's total message count is taken off the user's points. For example, 3
		// messages with 10 points leaves 7. The count is then cleared and the unread-changed flag
		// is set.
		int newMessages = contact.getTotalMessages();
		if (newMessages > 0) {
			UserSession session = MeetApp.getAppState().getUserSession();
			session.setPoints(session.getPoints() - newMessages);
			contact.resetNewMessages();
			MeetApp.getAppState().getSessionState().setUnreadChanged(true);
		}
		SessionState sessionState = MeetApp.getAppState().getSessionState();
		// The adapter is rebuilt when the chat is dirty, a reload was requested, or there is no
		// adapter yet. The old adapter is reset first, and the message box id is looked up again.
		if (sessionState.isChatDirty() || sessionState.isReloadMessages()
				|| messageAdapter == null) {
			if (messageAdapter != null) {
				messageAdapter.reset();
			}
			messageBoxId = findUnreadId();
			messageAdapter = new MessagesAdapter(this,
					contact, messageBoxId);
			String emptyText = getResources().getString(R.string.no_messages,
					contact.getDisplayName());
			// The adapter starts empty. Pages arrive through loadPage.
			messageAdapter.setup(listLayout, null, new ArrayList<Message>());
			messageAdapter.setEmptyText(emptyText);
			sessionState.setReloadMessages(false);
		}

		audioRecorder.resume();
		adHelper.resume();
		// Every resume starts with the attachment menu hidden.
		hideAttachments();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Uses the same key that onCreateView reads.
		Bundle chooser = new Bundle();
		MeetApp.getImagePicker().saveState(chooser);
		outState.putBundle("photoChooser", chooser);
	}

	/**
	 * A recording of 1500 ms or less only gets a notice. Anything longer asks whether to send.
	 * Above maxAudioMillis a different text is shown, but sending is still offered.
	 */
	public void confirmAudio() {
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
					new ChatFragment$3(this));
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
	 * Through closeChooser this also clears chooserOpen and requests the balance.
	 */
	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
		closeChooser();
	}

	/**
	 * Only the contact's user id is stored.
	 */
	public void setContact(Contact contact) {
		contactIdExtra.put(getArguments(), contact.getUserId());
	}
}
