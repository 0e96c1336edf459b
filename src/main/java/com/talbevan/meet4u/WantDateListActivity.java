/*
 * Lists the user's want-date matches page by page and lets the user open one. A match that already
 * carries its user opens that profile; a match without one asks for confirmation at a cost of
 * likesCount points and reloads the list on success. onCreate wires the who-likes-me button and
 * reads the price, onPostCreate configures the list fragment whose paging calls onLoadMore, and
 * onResume refreshes the new-likes badge.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.talbevan.OneShotClickListener;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.BaseItem;
import com.talbevan.meet4u.server.EncounterMatch;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.response.MatchListResponse;
import com.talbevan.meet4u.server.response.MatchUserResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WantDateListActivity extends MeetActivity implements DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener, LoadMoreListener<EncounterMatch> {

	LoadingListFragment<EncounterMatch> listFragment;

	private Button whoLikesMeButton;

	private TextView numNewLikesView;

	/**
	 * Match picked in onItemClick that is waiting on the confirm dialog; onClick sends it to the
	 * server.
	 */
	private EncounterMatch selectedItem;

    /**
     * Point price of opening a match, read once in onCreate and shown in the dialog message.
     */
    private int likesCount;

	public static void start(Context context) {
		start(context, WantDateListActivity.class);
	}

	private void updateNewLikes(int newLikes) {
		setCountText(numNewLikesView, newLikes);
	}

    /**
     * Returns the price of the first session item whose type matches OPEN_WANT_DATE_MATCH, ignoring
     * case. It returns 1 when the item list is null or has no such item. The result is used as
     * likesCount.
     */
    private int requestBalance() {
        List<BaseItem> serviceList = userSession.getBaseItems();
        BaseItem item;
        String serviceType = ServiceType.OPEN_WANT_DATE_MATCH.getServiceId();

        if (serviceList == null) {
            return 1;
        }
        Iterator<BaseItem> iterator = serviceList.iterator();

        while (iterator.hasNext()) {
            item = iterator.next();

            if (item != null && serviceType.equalsIgnoreCase(item.getServiceName())) {
                return item.getCostInPoints();
            }
        }

        return 1;
    }

	/**
	 * The positive button calls this activity's onClick; the negative button only closes the
	 * dialog.
	 */
	private void showOpenMatchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(ServiceType.OPEN_WANT_DATE_MATCH.getIconRes());
        builder.setTitle(ServiceType.OPEN_WANT_DATE_MATCH.getTitleRes());
        builder.setMessage(getResources().getString(
                ServiceType.OPEN_WANT_DATE_MATCH.getTextRes(), likesCount));
        builder.setPositiveButton(R.string.yes, this);
        builder.setNegativeButton(R.string.no, null);
        builder.show();
	}

	@Override
	public void onLoadMore(LoadingListFragment<EncounterMatch> fragment, int page) {
		suppressDialog();

		serverApi.getWantDateMatches(page, 20, new ServerCallback(this) {
			@Override
			protected void onResponse(ApiTask task, ApiResponse response) {
				MatchListResponse listResponse = (MatchListResponse) response;
				List<EncounterMatch> items = listResponse.getItems();
				// While the server reports more pages, the total is pushed past the received rows.
				// For example, a current count of 20 with 20 new items and hasNext gives 20 + 20 +
				// 20 = 60.
				int totalCount = listFragment.getCount() + items.size();

				if (listResponse.hasNext()) {
					totalCount += 20;
				}
				listFragment.setItems(totalCount, items);
			}
		});
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The open request goes out only when checkPoints returns false. On success the whole
		// list is reloaded so the opened match shows its profile.
		if (!UiUtils.checkPoints(this, likesCount)) {
			serverApi.openMatch(selectedItem, new ServerCallback(this) {
				@Override
				protected void onResponse(ApiTask task, ApiResponse response) {
					MatchUserResponse serviceResponse = (MatchUserResponse) response;

					listFragment.refresh();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.want_date_list_activity);

		whoLikesMeButton = ViewFinder.find(this, R.id.who_likes_me);
		whoLikesMeButton.setOnClickListener(new OneShotClickListener(clickGuard) {

			@Override
			public void onClicked(View v) {
				// Opens the likes list when the profile already has the view-who-likes-me right;
				// otherwise it opens the service dialog for VIEW_LIKES_ME_WANT_DATE.
				if (userSession.getProfile().isViewWhoLikesMe()) {
					WantDateLikesActivity.start(WantDateListActivity.this);
				} else {
					ServiceDialogFragment.open(WantDateListActivity.this, ServiceType.VIEW_LIKES_ME_WANT_DATE);
				}
			}
		});
		numNewLikesView = ViewFinder.find(this, R.id.num_new_likes);
		Profile profile = userSession.getProfile();
		// A missing profile falls back to the default label, the same one a male profile gets.
		if (profile != null && !profile.isMan()) {
			whoLikesMeButton.setText(R.string.who_likes_me_she);
		} else {
			whoLikesMeButton.setText(R.string.who_likes_me);
		}
        // Computed once here, so a price change in the session's items is not seen until the
        // activity is created again.
        likesCount = requestBalance();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Adapter adapter = parent.getAdapter();
		EncounterMatch match = (EncounterMatch) adapter.getItem(position);
		Profile owner = match.getUser();

		// A null user marks a match not yet opened, so the match is stored and the open dialog is
		// shown instead.
		if (owner != null) {
			UiUtils.openProfile(this, owner);

		} else {
			selectedItem = match;
			showOpenMatchDialog();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Configured here rather than in onCreate so that the layout's fragment and its view
		// exist; if the fragment is not a LoadingListFragment, listFragment stays null.
		super.onPostCreate(savedInstanceState);
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.list_fragment);

		if (fragment instanceof LoadingListFragment) {
			listFragment = (LoadingListFragment<EncounterMatch>) fragment;
			listFragment.setItemClickListener(this);

			final TextView emptyText = ViewFinder.find(listFragment.getView(), R.id.empty_text);
			emptyText.setText(R.string.empty_matches);

			Button emptyBtn = ViewFinder.find(listFragment.getView(), R.id.empty_btn);
			emptyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ng_empty_matches, 0);
			emptyBtn.setText(R.string.want_date);
			// The empty-state button sends the user to WantDateActivity to look for matches.
			emptyBtn.setOnClickListener(new OneShotClickListener(clickGuard) {

				@Override
				public void onClicked(View v) {
					WantDateActivity.start(WantDateListActivity.this);
				}
			});

			listFragment.setup(this, new ArrayList<EncounterMatch>(),
					R.layout.match_user_list_item, R.layout.loading);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume so the badge shows the count after the user returns from other
		// screens.
		updateNewLikes(userSession.getEncLikesNew());
	}
}
