/*
 * Shows the user's favourite profiles in a paged list fragment and offers either a
 * who-favourited-me screen or a service dialog, depending on the profile's right to view it.
 * onPostCreate finds the list fragment and relabels its empty state, and onResume picks the
 * visible who-favourited button and restarts the list when the session is stale or the list never
 * loaded. The fragment asks for pages through onLoadMore, and FavouritesPageCallback feeds each
 * page's items and total back to it. All three button listeners share the activity's clickGuard
 * flag.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.talbevan.OneShotClickListener;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.response.FavouritesListResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class FavoritesActivity extends MeetActivity
    implements AdapterView.OnItemClickListener, LoadMoreListener<Profile>
  {
    private Button whoFavMeButton;
    private Button whoFavMeClosedButton;
    LoadingListFragment<Profile> listFragment;

    public static void open(Context context)
    {
      // Marks the session stale before starting, so onResume reloads the list rather than showing
      // an old one.
      MeetApp.getInstance().getSessionState().setStale(true);
      start(context, FavoritesActivity.class);
    }

    @Override
    public void onLoadMore(LoadingListFragment<Profile> fragment, int loadedCount)
    {
      // Example: with 40 profiles loaded, 40 / 20 + 1 requests page 3; a count of 25 maps to page
      // 2, the page already partly loaded.
      suppressDialog();
      // pages hold 20 profiles and are numbered from 1
      this.serverApi.getFavourites(loadedCount / 20 + 1, 20, new FavouritesPageCallback(this, this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.favorites_activity);
      this.whoFavMeButton = ((Button)ViewFinder.find(this, R.id.who_fav_me_btn));
      // Both buttons hand the activity's clickGuard flag to their one-shot listeners.
      this.whoFavMeButton.setOnClickListener(new WhoFavMeClickListener(this, this.clickGuard));
      this.whoFavMeClosedButton = ((Button)ViewFinder.find(this, R.id.who_fav_me_closed_btn));
      this.whoFavMeClosedButton.setOnClickListener(new WhoFavMeClosedClickListener(this, this.clickGuard));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
      // The adapter's item at the clicked position is cast to Profile without a check.
      UiUtils.openProfile(this, (Profile)adapterView.getAdapter().getItem(position));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
      super.onPostCreate(savedInstanceState);
      Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.list_fragment);
      // If the fragment is missing or of another type, listFragment stays null and onResume skips
      // loading.
      if ((fragment instanceof LoadingListFragment))
      {
        this.listFragment = ((LoadingListFragment)fragment);
        this.listFragment.setItemClickListener(this);
        ((TextView)ViewFinder.find(this.listFragment.getView(), R.id.empty_text)).setText(R.string.empty_favorites);
        Button emptyButton = (Button)ViewFinder.find(this.listFragment.getView(), R.id.empty_btn);
        emptyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ng_empty_flirts, 0);
        emptyButton.setText(R.string.flirts);
        emptyButton.setOnClickListener(new EmptyButtonClickListener(this, this.clickGuard));
      }
    }

    @Override
    protected void onResume()
    {
      super.onResume();
      Profile profile = this.userSession.getProfile();
      // A missing profile is treated like one without the right, so the closed button shows.
      if ((profile != null) && (profile.isViewWhoFavMe()))
      {
        this.whoFavMeButton.setVisibility(View.VISIBLE);
        this.whoFavMeClosedButton.setVisibility(View.GONE);
      }
      else
      {
        this.whoFavMeButton.setVisibility(View.GONE);
        this.whoFavMeClosedButton.setVisibility(View.VISIBLE);
      }
      // Setup with an empty list restarts loading from scratch; clearing stale afterwards stops
      // later resumes from reloading until something marks it stale again.
      if ((this.listFragment != null) && ((this.sessionState.isStale()) || (!this.listFragment.isLoaded())))
      {
        this.listFragment.setup(this, new ArrayList(), R.layout.user_list_item, R.layout.loading);
        this.sessionState.setStale(false);
      }
    }

    /**
     * Opens the who-favourited-me screen; its button shows only when the profile has that right.
     */
    static class WhoFavMeClickListener extends OneShotClickListener
    {
        WhoFavMeClickListener(FavoritesActivity activity, AtomicBoolean clicked)
        {
          super(clicked);
          this.activity = activity;
        }

        final FavoritesActivity activity;

        @Override
        public void onClicked(View view)
        {
          WhoFavoriteMeActivity.start(this.activity);
        }
    }

    /**
     * Its button shows when the right is missing, and it opens the VIEW_FAV_ME service dialog
     * instead.
     */
    static class WhoFavMeClosedClickListener extends OneShotClickListener
    {
        WhoFavMeClosedClickListener(FavoritesActivity activity, AtomicBoolean clicked)
        {
          super(clicked);
          this.activity = activity;
        }
        final FavoritesActivity activity;

        @Override
        public void onClicked(View view)
        {
          ServiceDialogFragment.open(this.activity, ServiceType.VIEW_FAV_ME);
        }
    }

    /**
     * The empty-list button leads to the flirts screen, passing false to FlirtsActivity.open.
     */
    static class EmptyButtonClickListener extends OneShotClickListener
    {
        EmptyButtonClickListener(FavoritesActivity activity, AtomicBoolean clicked)
        {
          super(clicked);
          this.activity = activity;
        }
        final FavoritesActivity activity;

        @Override
        public void onClicked(View view)
        {
          FlirtsActivity.open(this.activity, false);
        }
    }

    /**
     * Gets the activity twice: once for ServerCallback and once as the typed reference used in
     * onResponse.
     */
    static class FavouritesPageCallback extends ServerCallback
    {
        FavouritesPageCallback(FavoritesActivity activity, MeetActivity object)
        {
          super(object);
          this.activity = activity;
        }

        final FavoritesActivity activity;

        @Override
        public void onResponse(ApiTask apiTask, ApiResponse response)
        {
          // Casts without a check; setItems receives the server's total along with this page's
          // items.
          FavouritesListResponse listResponse = (FavouritesListResponse)response;
          this.activity.listFragment.setItems(listResponse.getTotal(), listResponse.getItems());
        }
    }
  }
