/*
 * Lists the users who like the current user, in pages of 20, and opens a user's profile when a row
 * is tapped. The adapter calls load with an offset, which is passed to the server together with
 * the page size. The server reports only whether more pages follow, so the callback turns the rows
 * held so far into a running total for the adapter. The toolbar title is chosen from the user's
 * own profile.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.talbevan.list.InflatingListAdapter;
import com.talbevan.list.LoadingAdapterLoader;
import com.talbevan.list.LoadingListAdapter;
import com.talbevan.list.LoadingListLayout;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.Visit;
import com.talbevan.meet4u.server.response.LikesListResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;

import java.util.ArrayList;
import java.util.List;

public class WantDateLikesActivity extends MeetActivity implements AdapterView.OnItemClickListener,
    LoadingAdapterLoader<Visit> {
  /**
   * Set up in onCreate. load's callback reads getCount from it to build the total.
   */
  LoadingListAdapter<Visit> likesList;

  public static void start(Context context) {
    start(context, WantDateLikesActivity.class);
  }

  @Override
  public void load(final LoadingListAdapter<Visit> source, int offset) {
    suppressDialog();
    // The offset is sent to the server as it is, not converted into a page number.
    serverApi.getWantDateLikes(offset, 20, new ServerCallback(this) {
      @Override
      protected void onResponse(ApiTask task, ApiResponse response) {
        LikesListResponse likesListResponse = (LikesListResponse) response;
        List<Visit> dates = likesListResponse.getItems();
        // When hasNext() is true, one page size is added so the total exceeds the rows held: 40
        // held + 20 received + 20 = 80. Otherwise the total equals the rows held.
        int total = likesList.getCount() + dates.size();
        if (likesListResponse.hasNext()) {
          total += 20;
        }
        likesList.onPageLoaded(total, dates);
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.want_date_likes_activity);

    LoadingListLayout listGroup = (LoadingListLayout) ViewFinder.find(this, R.id.list_group);
    likesList = new InflatingListAdapter<Visit>(this, R.layout.like_user_list_item);
    likesList.setup(listGroup, null, new ArrayList<Visit>());
    likesList.setOnItemClickListener(this);
  }

  @Override
  protected void onDestroy() {
    if (likesList != null) {
      likesList.clear();
    }
    super.onDestroy();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Adapter adapter = parent.getAdapter();
    Visit like = (Visit) adapter.getItem(position);
    Profile profile = like.getProfile();
    // Tapping a row without a profile does nothing.
    if (profile != null) {
      UiUtils.openProfile(WantDateLikesActivity.this, profile);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // isMan() picks between the two title strings.
    if (userSession.getProfile().isMan()) {
      toolbar.setTitle(R.string.who_likes_me);
    } else {
      toolbar.setTitle(R.string.who_likes_me_she);
    }
  }
}
