/*
 * Shows profiles one page at a time in a ViewPager, either as a single-profile gallery opened with
 * start or as the app-wide gallery adapter opened with startAt. It also serves as the adapter's
 * page loader: load fetches 30 search results per page, appends them to the app's profile list and
 * updates the adapter's total. showPage makes a page current and stores its holder and profile in
 * currentPage and currentUser, which updateCurrentUser and onResume read later. It also wires that
 * page's buttons, and onDestroy detaches the shared adapter.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;

import com.talbevan.OneShotClickListener;
import com.talbevan.list.BaseLoadingAdapter;
import com.talbevan.list.PagedAdapterLoader;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.response.RatingListResponse;
import com.talbevan.meet4u.server.response.UserResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.IntExtra;
import com.talbevan.util.extras.LongExtra;

import java.util.Collections;
import java.util.List;

public class UsersGalleryActivity extends MeetActivity implements
		PagedAdapterLoader<Profile> {

	private ViewPager pager;
	/**
	 * Static, so it outlives single activity instances; it holds the session token from the last
	 * time the swipe tip was shown.
	 */
	private static String lastSwitchKey;

	private static final IntExtra POSITION_KEY = new IntExtra("position");
	private static final LongExtra CONTACT_ID_KEY = new LongExtra("contactId");
	UserProfileHolder currentPage;
	private SwipeTipFragment swipeTip;
	UsersGalleryAdapter adapter;
	Profile currentUser;

	public static void startAt(Context context, int position) {
		Intent intent = new Intent(context, UsersGalleryActivity.class);
		POSITION_KEY.put(intent, position);
		context.startActivity(intent);
	}

	/**
	 * The profile is stored in session state first so that onCreate can find it by id and build a
	 * one-page gallery.
	 */
	public static void start(Context context, Profile profile) {
		MeetApp.getInstance().getSessionState().addProfile(profile);
		Intent intent = new Intent(context, UsersGalleryActivity.class);
		CONTACT_ID_KEY.put(intent, profile.getProfileId());
		context.startActivity(intent);
	}

	/**
	 * Replaces the current user only when the ids match, so a late reply for a page that was
	 * swiped away is ignored.
	 */
	private void updateCurrentUser(Profile profile) {
		if (profile.getProfileId() == currentUser.getProfileId()) {
			currentUser = profile;
			currentPage.bind(profile);
		}
	}

	/**
	 * currentUser is the same object as profile, so the flags copied from the cached session
	 * profile are also seen by the listeners that capture profile.
	 */
	public void showPage(int pageNum, final Profile profile,
			UserProfileHolder pageHolder) {
		logDebug("setCurrenPage: " + pageNum + " page: " + pageHolder
				+ " rating: " + profile.getVoteRating());
		resetMenu();
		currentPage = pageHolder;
		currentUser = profile;
		// Like and favourite flags from sessionState override the ones in the page profile.
		Profile cached = sessionState.getProfileById(currentUser.getProfileId());
		if (cached != null) {
			currentUser.setLiked(cached.isLiked());
			currentUser.setMyFavourite(cached.isMyFavourite());
		}
		currentPage.getFavoriteCheckBox().setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// A change that already matches the profile's flag sends no request.
						if (profile.isMyFavourite() != isChecked) {
							suppressDialog();
							if (isChecked) {
								serverApi.addFavourite(profile.getProfileId(),
										new ServerCallback(
												UsersGalleryActivity.this));
								String message = getResources().getString(R.string.added_to_favorites_format, profile.getUserName());
								showMessage(profile, message);
							} else {
								serverApi.removeFavourite(
										profile.getProfileId(), new ServerCallback(
												UsersGalleryActivity.this));
							}
							// The flag is updated after the request, so a repeated event with the
							// same value is dropped by the check above.
							profile.setMyFavourite(isChecked);
						}

					}
				});
		currentPage.getChatButton().setOnClickListener(
				new OneShotClickListener(clickGuard) {

					@Override
					public void onClicked(View v) {
						// Sets reload-messages on the session state before the chat screen opens.
						MeetApp.getInstance().getSessionState().setReloadMessages(true);
						UserActivity.start(UsersGalleryActivity.this, profile, ProfileAction.CHAT, true);
					}

				});
		currentPage.getGiftsButton().setOnClickListener(
				new OneShotClickListener(clickGuard) {

					@Override
					public void onClicked(View v) {
						UserActivity.start(UsersGalleryActivity.this, profile, ProfileAction.GIVE_GIFT, true);
					}

				});
		// Uses currentUser rather than the captured profile, so after updateCurrentUser swaps in a
		// fetched profile the toggle acts on the newer object.
		currentPage.getLikeButton().setOnClickListener(
				new OneShotClickListener(clickGuard) {

					@Override
					public void onClicked(View v) {
						currentUser.toggleLiked();
						currentPage.setLiked(currentUser.isLiked());
						suppressDialog();
						if (currentUser.isLiked()) {
							serverApi.like(currentUser.getProfileId(),
									new ServerCallback(
											UsersGalleryActivity.this));
						} else {
							serverApi.unlike(currentUser.getProfileId(),
									new ServerCallback(
											UsersGalleryActivity.this));
						}
					}
				});

		currentPage.getPhotosButton().setOnClickListener(
				new OneShotClickListener(clickGuard) {
					@Override
					public void onClicked(View v) {
						// With zero photos no photos screen is opened, and reset() is called
						// instead.
						if (profile.getPhotoCount() > 0) {
							UserActivity.start(UsersGalleryActivity.this, profile, ProfileAction.PHOTOS, true);
						} else {
							reset();
						}
					}
				});

		currentPage.getInfoButton().setOnClickListener(
				new OneShotClickListener(clickGuard) {

					@Override
					public void onClicked(View v) {
						UserActivity.start(UsersGalleryActivity.this, profile, ProfileAction.DETAILS, true);
					}
				});
		// When the profile is not highlighted, the full profile is fetched and marked highlighted.
		// It is applied only if that user is still current when the reply arrives.
		if(!profile.isHighlighted()) {
			suppressDialog();
			serverApi.getProfile(profile, 6, new ServerCallback(this) {
				@Override
				protected void onResponse(ApiTask task, ApiResponse response) {
					Profile p = ((UserResponse)response).getUser();
					p.setHighlighted(true);
					updateCurrentUser(p);
				}
			});
		} else {
			updateCurrentUser(profile);
		}
	}

	/**
	 * pageNumber and a page size of 30 go to the search. Results are appended to app.getProfiles()
	 * and the total is set on this activity's adapter field; nothing is requested when there is no
	 * intent.
	 */
	@Override
	public void load(BaseLoadingAdapter<Profile> adapter, int pageNumber) {
		Intent intent = getIntent();
		if (intent != null) {
			suppressDialog();
			serverApi.searchProfiles(userSession.getSearchPreferences(),
					pageNumber, 30,
					new ServerCallback(this) {
						@Override
						protected void onResponse(ApiTask task,
								ApiResponse response) {
							RatingListResponse listResponse = (RatingListResponse) response;
							int totalCount = listResponse.getTotal();
							List<Profile> profiles = listResponse.getItems();
							app.getProfiles().addAll(profiles);
							UsersGalleryActivity.this.adapter
									.setTotalCount(totalCount);
						}
					});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int startPosition = POSITION_KEY.get(getIntent());
		long contactId = CONTACT_ID_KEY.get(getIntent());
		// A profile found by contact id selects single-profile mode; otherwise the app's shared
		// gallery adapter is used.
		Profile singleProfile = sessionState.getProfileById(contactId);
		setContentView(R.layout.user_gallery_activity);
		pager = ViewFinder.find(this, R.id.users_pager);
		pager.setPageMargin(dpToPx(15));
		if (singleProfile != null) {
			adapter = new UsersGalleryAdapter(getLayoutInflater());
			adapter.setProfiles(Collections.singletonList(singleProfile));
		} else {
			adapter = app.getUsersGalleryAdapter();
		}
		// Without an adapter the login screen is opened and this activity finishes; the return
		// stops the rest of onCreate, which needs the adapter.
		if (adapter == null) {
			LogRegActivity.start(this, false);
			finish();
			return;
		}

		adapter.setActivity(this);
		pager.setAdapter(adapter);


		pager.setCurrentItem(startPosition);

		swipeTip = (SwipeTipFragment) getSupportFragmentManager().findFragmentById(R.id.swipe_tip);
		// For example, with a count of 2 and a new token the tip is shown and the count becomes 3,
		// so from then on it is always removed.
		int switchCount = app.getUserSwipeTips();
		String key = userSession.getSessionToken();
		// The swipe tip is shown only for the full gallery, fewer than three times, and not twice for the same key
		if (singleProfile != null || switchCount >= 3 || key.equals(lastSwitchKey)) {
			swipeTip.removeSelf();
		} else {
			swipeTip.loadAnimations();
			switchCount++;
			app.setUserSwipeTips(switchCount);
			lastSwitchKey = key;
		}
	}

	@Override
	protected void onDestroy() {
		// The adapter may be the app-wide one, so its activity reference and holders are cleared
		// before this activity goes away.
		if (adapter != null) {
			adapter.resetLastPosition();
			adapter.setActivity(null);
			adapter.releaseHolders();
			adapter = null;
		}

		if (pager != null) {
			pager.removeAllViews();
			pager.setAdapter(null);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies currentUser's favourite and like flags to the page when the activity returns
		// to the front.
		if(currentPage != null && currentUser != null) {
			currentPage.setFavorite(currentUser.isMyFavourite());
			currentPage.setLiked(currentUser.isLiked());
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The tip animates only while the window has focus.
		swipeTip.setAnimating(hasFocus);
	}
}
