/*
 * Builds the profile screen's navigation panel: chat, like, gifts, photos and info buttons plus a
 * photo counter. onCreateView looks up the views, and every other method uses those fields, so
 * they must be called only after the view exists. bind shows a Profile's photo count and like
 * state, and setClickListeners wires the buttons. The navigation buttons ask the hosting
 * UserActivity to show a screen, while like flips the profile's flag and sends the matching
 * request. updateButtons disables the button for the screen already shown, and all listeners share
 * one busy flag.
 */
package com.talbevan.meet4u;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talbevan.OneShotClickListener;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.ServerApi;
import com.talbevan.util.ViewFinder;

import java.util.concurrent.atomic.AtomicBoolean;

public class UserNavigationFragment extends Fragment {
	private TextView photosCountView;
	private Button chatButton, likeButton, photosButton, infoButton, giftsButton;

	public UserNavigationFragment() {
		super();
	}

	/**
	 * With zero photos the stub drawable is shown and the button is disabled; with a positive
	 * count the triangle drawable is shown and the enabled state is left as it was.
	 */
	public void setPhotosCount(int numPhotos) {
		MeetActivity.setCountText(photosCountView, numPhotos);
		if (numPhotos > 0) {
			photosButton.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ng_photos_btn_selector, 0,
					R.drawable.ng_white_triangle_selector);
		} else {
			photosButton.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ng_photos_btn_selector, 0,
					R.drawable.ng_white_triangle_stub);
			photosButton.setEnabled(false);
		}

	}

	/**
	 * Enables all four navigation buttons, then disables only the one for currentAction, so the
	 * open screen can't be requested again; the like button is never touched. Switching on a null
	 * action throws NullPointerException.
	 */
	public void updateButtons(ProfileAction currentAction) {
		chatButton.setEnabled(true);
		giftsButton.setEnabled(true);
		photosButton.setEnabled(true);
		infoButton.setEnabled(true);
		switch (currentAction) {
		case CHAT:
			chatButton.setEnabled(false);
			break;
		case GIVE_GIFT:
			giftsButton.setEnabled(false);
			break;
		case PHOTOS:
			photosButton.setEnabled(false);
			break;
		case DETAILS:
			infoButton.setEnabled(false);
			break;
		default:
			break;
		}
	}


	public void bind(Profile user) {
		setPhotosCount(user.getPhotoCount());
		setLiked(user.isLiked());
	}

	/**
	 * Each listener gets the same busy flag, so the buttons are guarded together. The handlers
	 * cast getActivity(), so the host must be a UserActivity, and also a MeetActivity for the like
	 * handler.
	 */
	public void setClickListeners(final Profile user, final AtomicBoolean busy) {
		chatButton.setOnClickListener(new OneShotClickListener(busy) {
			@Override
			public void onClicked(View v) {
				((UserActivity) getActivity()).showFragment(ProfileAction.CHAT);
			}
		});
		giftsButton.setOnClickListener(new OneShotClickListener(busy) {
			@Override
			public void onClicked(View v) {
				((UserActivity) getActivity())
						.showFragment(ProfileAction.GIVE_GIFT);
			}
		});
		likeButton.setOnClickListener(new OneShotClickListener(busy) {

			@Override
			public void onClicked(View v) {
				// The local flag is toggled and shown before any server reply. The new value picks
				// the request: if it is now liked, like is sent, otherwise unlike.
				user.toggleLiked();
				setLiked(user.isLiked());
				MeetActivity activity = (MeetActivity) getActivity();
				ServerApi api = MeetApp.getServerApi();
				activity.suppressDialog();
				if(user.isLiked()) {
					api.like(user.getProfileId(), new ServerCallback(activity));
				} else {
					api.unlike(user.getProfileId(), new ServerCallback(activity));
				}

			}
		});

		// With no photos no listener is attached here, and setPhotosCount has already disabled the
		// button.
		if (user.getPhotoCount() > 0) {
			photosButton.setOnClickListener(new OneShotClickListener(busy) {
				@Override
				public void onClicked(View v) {
					((UserActivity) getActivity())
							.showFragment(ProfileAction.PHOTOS);
				}
			});
		}

		infoButton.setOnClickListener(new OneShotClickListener(busy) {
			@Override
			public void onClicked(View v) {
				((UserActivity) getActivity())
						.showFragment(ProfileAction.DETAILS);
			}
		});
	}

	/**
	 * The button shows the action a tap would perform: a liked profile gets the checked icon and
	 * the "unlike" text.
	 */
	public void setLiked(boolean liked) {
		if (liked) {
			likeButton.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ng_like_chckd, 0, R.drawable.ng_white_triangle_stub);
			likeButton.setText(R.string.unlike);
		} else {
			likeButton.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ng_like, 0, R.drawable.ng_white_triangle_stub);
			likeButton.setText(R.string.like);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View root = inflater
				.inflate(R.layout.user_navigation_panel, container, false);
		chatButton = ViewFinder.find(root, R.id.chat_btn);
		likeButton = ViewFinder.find(root, R.id.like_btn);
		giftsButton = ViewFinder.find(root, R.id.gifts_btn);

		photosButton = ViewFinder.find(root, R.id.photos_btn);
		infoButton = ViewFinder.find(root, R.id.info_btn);
		photosCountView = ViewFinder.find(root, R.id.num_photos);

		return root;
	}

}
