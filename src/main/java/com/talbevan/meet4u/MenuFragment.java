/*
 * Side menu that shows the user's counters, avatar, name and location from the session and sends
 * taps to the app's screens. onCreateView inflates the layout, keeps the views and attaches one
 * listener per entry. updateViews fills those views from the session and runs on every resume. All
 * listeners and the money bar share one AtomicBoolean, which onResume and resetClickFlag clear.
 * Before starting a screen, each listener calls refreshIfCurrent, so tapping the entry for the
 * screen already on top refreshes its menu instead of opening a second copy.
 */
package com.talbevan.meet4u;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.OneShotClickListener;
import com.talbevan.meet4u.server.AppConfig;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.ViewFinder;

import java.util.concurrent.atomic.AtomicBoolean;

public class MenuFragment extends Fragment {
	
	/**Activity for this button has been clicked, and now is loading*/
	private AtomicBoolean clickFlag;
	
	private MoneyButtonHolder moneyBar;
	
	public MenuFragment() {
		this.clickFlag = new AtomicBoolean(false);
	}
	
	private ImageView avatarView;
	
	private TextView addPhotoLabel, nameView, locationView;
	
	private TextView unreadMsgsView, unreadBuzzsView, unreadMatchesView;
	
	private TextView followersCountView, matchesCountView, likersCountView, visitorsCountView;
	
	private View wantDateView;
	
	/**
	 * Reads fresh values from the session on each call and writes them into views captured in
	 * onCreateView, so it must not run before the view exists. The unread badges are set even
	 * without a profile; everything after the config check that depends on the profile waits until
	 * one is present.
	 */
	public void updateViews() {
		UserSession session = MeetApp.getInstance().getUserSession();
		
		MeetActivity.setCountText(unreadMsgsView, session.getUnreadMessages());
		MeetActivity.setCountText(unreadBuzzsView, session.getNotificationCount());
		MeetActivity.setCountText(unreadMatchesView, session.getNotificationCounters().getEncMatchesNew());
		
		AppConfig config = session.getConfig();
		// A missing config is treated the same as encounters being disabled, so the entry is
		// hidden.
		if (config != null && config.isEncountersEnabled()) {
			wantDateView.setVisibility(View.VISIBLE);
		} else {
			wantDateView.setVisibility(View.GONE);
		}
		
		Profile profile = session.getProfile();
		if (profile != null) {
			// With no avatar URL, the gender placeholder and the add-photo hint are shown. With a
			// URL, the small gender image is set first and the remote image is then loaded into
			// the same view.
			if (TextUtils.isEmpty(profile.getAvatarUrl())) {
				if (profile.isMan()) {
					avatarView.setImageResource(R.drawable.ng_avatar_man_stripe);
				} else {
					avatarView.setImageResource(R.drawable.ng_avatar_woman_stripe);
				}
				addPhotoLabel.setVisibility(View.VISIBLE);
			} else {
				profile.getGender().setSmallImage(avatarView);
				UiUtils.loadImage(avatarView, profile.getAvatarUrl());
				addPhotoLabel.setVisibility(View.GONE);
			}
					
			nameView.setText(profile.getUserName());
			locationView.setText(profile.getLocation());
			
			followersCountView.setText(Integer.toString(session.getFavsMe()));
			matchesCountView.setText(Integer.toString(session.getNotificationCounters().getEncMatches()));
			likersCountView.setText(Integer.toString(session.getLikers()));
			visitorsCountView.setText(Integer.toString(session.getGuests()));
			
			moneyBar.updateBalance();
		}
	}
	
	/**
	 * Compares exact classes, so a subclass of cls does not count as current. On a match it asks
	 * the host to refresh its menu and returns true, which tells the caller not to start the
	 * screen again. The cast requires the host to be a MeetActivity.
	 */
	public boolean refreshIfCurrent(Class cls) {
		FragmentActivity activity = getActivity();
		boolean result = false;
		if (activity.getClass() == cls) {
			MeetActivity meetActivity = (MeetActivity) activity;
			meetActivity.refreshMenu();
			result = true;
		}
		return result;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.menu_fragment, container, false);
		
		ViewFinder.find(view, R.id.flirts).setOnClickListener(
				new OneShotClickListener(clickFlag) {
			@Override
			public void onClicked(View v) {
				if (!refreshIfCurrent(FlirtsActivity.class)) {
					FlirtsActivity.open(getActivity(), false);
				}
			}
		});
		
		ViewFinder.find(view, R.id.chats).setOnClickListener(
				new OneShotClickListener(clickFlag) {
			@Override
			public void onClicked(View v) {
				if (!refreshIfCurrent(ChatsListActivity.class)) {
					ChatsListActivity.start(getActivity());
				}
			}
		});
		
		ViewFinder.find(view, R.id.favorites).setOnClickListener(
				new OneShotClickListener(clickFlag) {
			@Override
			public void onClicked(View v) {
				if (!refreshIfCurrent(FavoritesActivity.class)) {
					FavoritesActivity.open(getActivity());
				}
			}
		});
		
		ViewFinder.find(view, R.id.look_at_me).setOnClickListener(
				new OneShotClickListener(clickFlag) {
			@Override
			public void onClicked(View v) {
				if (!refreshIfCurrent(LookAtMeActivity.class)) {
					LookAtMeActivity.start(getActivity());
				}
			}
		});
		
		ViewFinder.find(view, R.id.flirtbuzz_btn).setOnClickListener(
				new OneShotClickListener(clickFlag) {
			@Override
			public void onClicked(View v) {
				if (!refreshIfCurrent(NewsfeedActivity.class)) {
					NewsfeedActivity.start(getActivity());
				}
			}
		});
		
		// Kept in a field because updateViews shows or hides this entry based on the config.
		wantDateView = ViewFinder.find(view, R.id.want_date);
		wantDateView.setOnClickListener(
				new OneShotClickListener(clickFlag) {
			@Override
			public void onClicked(View v) {
				if (!refreshIfCurrent(WantDateActivity.class)) {
					WantDateActivity.start(getActivity());
				}
			}
		});
		
		ViewFinder.find(view, R.id.free_points_btn).setOnClickListener(
				new OneShotClickListener(clickFlag) {
			@Override
			public void onClicked(View v) {
				if (!refreshIfCurrent(FreepointsActivity.class)) {
					FreepointsActivity.open(getActivity());
				}
			}
		});
		
		// The money bar gets the same flag, so its button is guarded together with the menu
		// entries. Its balance is shown right away rather than waiting for updateViews.
		moneyBar = new MoneyButtonHolder(clickFlag);
		View moneyLayout = ViewFinder.find(view, R.id.money_container);
		moneyBar.bind(moneyLayout);
		moneyBar.updateBalance();
		
		avatarView = (ImageView) ViewFinder.find(view, R.id.avatar);
		avatarView.setOnClickListener(new OneShotClickListener(clickFlag) {
			@Override
			public void onClicked(View v) {
				if (!refreshIfCurrent(ProfileActivity.class)) {
					ProfileActivity.start(getActivity());
				}
			}
		});
		addPhotoLabel = (TextView) ViewFinder.find(view, R.id.add_photo_lbl);
				
		nameView = (TextView) ViewFinder.find(view, R.id.name);
		locationView = (TextView) ViewFinder.find(view, R.id.location);
		
		unreadMsgsView = (TextView) ViewFinder.find(view, R.id.unread_msgs);
		unreadBuzzsView = (TextView) ViewFinder.find(view, R.id.unread_buzzs);
		unreadMatchesView = (TextView) ViewFinder.find(view, R.id.unread_matches);
		
		followersCountView = (TextView) ViewFinder.find(view, R.id.num_followers);
		matchesCountView = (TextView) ViewFinder.find(view, R.id.num_matches);
		likersCountView = (TextView) ViewFinder.find(view, R.id.num_likers);
		visitorsCountView = (TextView) ViewFinder.find(view, R.id.num_visitors);
		
		
		ViewFinder.find(view, R.id.followers_group)
				.setOnClickListener(new OneShotClickListener(clickFlag) {

			@Override
			public void onClicked(View v) {
				UserSession session = MeetApp.getInstance().getUserSession();
				Profile profile = session.getProfile();
				// && binds tighter than ||, so the list opens when the profile may see who
				// favourited it, or when the count is zero. For example, no profile with 0
				// favourites opens the list, while no profile with 3 favourites opens the
				// VIEW_FAV_ME service dialog.
				if (profile != null && profile.isViewWhoFavMe() || session.getFavsMe() == 0) {
					if (!refreshIfCurrent(WhoFavoriteMeActivity.class)) {
						WhoFavoriteMeActivity.start(getActivity());
					}
				} else {
					ServiceDialogFragment.open(getActivity(), ServiceType.VIEW_FAV_ME);
				}
			}
		});
		
		ViewFinder.find(view, R.id.matches_group)
				.setOnClickListener(new OneShotClickListener(clickFlag) {
			@Override
			public void onClicked(View v) {
				if (!refreshIfCurrent(WantDateListActivity.class)) {
					WantDateListActivity.start(getActivity());
				}
			}
		});
		
		ViewFinder.find(view, R.id.likers_group)
				.setOnClickListener(new OneShotClickListener(clickFlag) {
			@Override
			public void onClicked(View v) {
				UserSession session = MeetApp.getInstance().getUserSession();
				Profile profile = session.getProfile();
				// Same rule as followers: permission or zero likers opens the list, otherwise the
				// VIEW_LIKERS dialog opens.
				if (profile != null && profile.isViewLikers() || session.getLikers() == 0) {
					if (!refreshIfCurrent(LikersActivity.class)) {
						LikersActivity.start(getActivity());
					}
				} else {
					ServiceDialogFragment.open(getActivity(), ServiceType.VIEW_LIKERS);
				}
			}
		});
		
		ViewFinder.find(view, R.id.visitors_group)
				.setOnClickListener(new OneShotClickListener(clickFlag) {
			@Override
			public void onClicked(View v) {
				UserSession session = MeetApp.getInstance().getUserSession();
				Profile profile = session.getProfile();
				// Same rule for guests, with the VIEW_GUESTS dialog as the fallback.
				if (profile != null && profile.isViewGuests() || session.getGuests() == 0) {
					if (!refreshIfCurrent(GuestsActivity.class)) {
						GuestsActivity.start(getActivity());
					}
				} else {
					ServiceDialogFragment.open(getActivity(), ServiceType.VIEW_GUESTS);
				}
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears the shared flag so the entries respond again once the menu is back in view, then
		// refreshes every value.
		clickFlag.set(false);
		updateViews();
	}
	
	@Override
	public void onStop() {
		((MeetActivity) getActivity()).refreshMenu();
		super.onStop();
	}
	
	/**
	 * Gives other code the same reset of the shared flag that onResume performs.
	 */
	public void resetClickFlag() {
		clickFlag.set(false);
	}
}
