/*
 * Shows, page by page, the users who added the current user to favourites, and opens a profile on
 * tap. onPostCreate sets up the list fragment, which calls onLoadMore. Results and the server's
 * total go back into that fragment, and an unpaid service is shown as an empty list.
 */
package com.talbevan.meet4u;

import android.content.Context;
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
import com.talbevan.meet4u.server.ErrorCode;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.response.FavouritesListResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;

import java.util.ArrayList;

public class WhoFavoriteMeActivity extends MeetActivity implements AdapterView.OnItemClickListener,
		LoadMoreListener<Profile> {

	LoadingListFragment<Profile> listFragment;

	public static void start(Context context) {
		start(context, WhoFavoriteMeActivity.class);
	}

	@Override
	public void onLoadMore(LoadingListFragment<Profile> fragment, int totalCount) {
		suppressDialog();

		// Pages are 1-based and 10 long, so 0 loaded items asks for page 1 and 10 asks for page 2;
		// a partial count such as 15 also yields page 2.
		int page = totalCount / 10 + 1;
		serverApi.getFavouritesWhoMe(page, 10, new ServerCallback(this) {
			@Override
			protected void onError(ApiTask task, ApiResponse response) {
				ErrorCode errorCode = ErrorCode.fromCode(response.getCode());

				// An unpaid service is not reported as an error but shown as an empty list; other
				// errors get the default handling.
				if (ErrorCode.SERVICE_NOT_PAID == errorCode) {
					listFragment.setItems(0, null);
				} else {
					super.onError(task, response);
				}
			}

			@Override
			public void onResponse(ApiTask task, ApiResponse response) {
				FavouritesListResponse listResponse = (FavouritesListResponse) response;

				// Unlike the matches list, this screen uses the server's own total as the list
				// size.
				listFragment.setItems(listResponse.getTotal(), listResponse.getItems());
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.who_favorite_me_activity);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Adapter adapter = parent.getAdapter();
		Profile profile = (Profile) adapter.getItem(position);

		// Each row is a Profile and is opened directly.
		UiUtils.openProfile(this, profile);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.list_fragment);

		// Configured after onCreate so that the fragment from the layout and its view exist;
		// otherwise listFragment stays null.
		if (fragment instanceof LoadingListFragment) {
			listFragment = (LoadingListFragment<Profile>) fragment;
			listFragment.setItemClickListener(this);

			final TextView emptyText = ViewFinder.find(listFragment.getView(), R.id.empty_text);
			emptyText.setText(R.string.empty_followers);

			Button emptyBtn = ViewFinder.find(listFragment.getView(), R.id.empty_btn);
			emptyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ng_empty_flirts, 0);
			emptyBtn.setText(R.string.flirts);
			emptyBtn.setOnClickListener(new OneShotClickListener(clickGuard) {

				@Override
				public void onClicked(View v) {
					FlirtsActivity.open(WhoFavoriteMeActivity.this, false);
				}
			});

			listFragment.setup(this, new ArrayList<Profile>(), R.layout.user_list_item, R.layout.loading);
		}
	}
}
