/*
 * Shows candidate profiles one at a time, each with a photo pager and yes/no buttons that send a
 * vote and move on. loadUsers fetches a batch into users, and showUser binds the entry at a
 * position to the name, location and pager. showNext steps through the batch and fetches a new one
 * once the last entry is passed. onResume may show a tip dialog, limited by a stored counter and
 * by the session token.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.talbevan.OneShotClickListener;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.response.VoteListResponse;
import com.talbevan.meet4u.server.response.VoteResultResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;

import java.util.List;

public class WantDateActivity extends MeetActivity {
  /**
   * This is static, so it outlives the activity. The tip shows at most once per session token
   * within this process.
   */
  private static String lastTipSessionToken;
  /**
   * Shows the current photo as index/count, counting from 1.
   */
  TextView countLabel;
  private WantDatePhotoAdapter photoAdapter;
  Profile currentUser;
  List<Profile> users;
  ViewPager avatarPager;
  private View      noButton;
  private View      yesButton;
  private TextView  nameView;
  private TextView  locationView;
  View      emptyView;
  /**
   * Position in users of the profile on screen; showNext advances from it.
   */
  private   int currentIndex;

  /**
   * The pager and the empty view are both hidden while loading. The yes/no buttons are disabled
   * while loading and enabled only once a non-empty list arrives.
   */
  private void loadUsers() {
    avatarPager.setVisibility(View.INVISIBLE);
    emptyView.setVisibility(View.GONE);
    setButtonsEnabled(false);
    suppressDialog();
    serverApi.getWantDateList(new ServerCallback(this) {
      @Override
      protected void onResponse(ApiTask task, ApiResponse response) {
        VoteListResponse voteListResponse = (VoteListResponse) response;
        users = voteListResponse.getUsers();
        if (users != null && users.size() > 0) {
          avatarPager.setVisibility(View.VISIBLE);
          showUser(0);
          setButtonsEnabled(true);
        } else {
          emptyView.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  public static void start(Context context) {
    start(context, WantDateActivity.class);
  }

  /**
   * Callers pass 0 on a non-empty list, or currentIndex + 1 after a bounds check. A null entry
   * sets currentUser to null but leaves the index and views unchanged.
   */
  private void showUser(int position) {
    if (users == null) {
      return;
    }
    currentUser = users.get(position);
    if (currentUser == null) {
      return;
    }
    currentIndex = position;
    nameView.setText(currentUser.getNameAndAge());
    locationView.setText(currentUser.getLocation());
    countLabel.setText("1/" + currentUser.getPhotoCount());
    // Each profile gets a new adapter and page listener. The listener reads currentUser when a
    // page is selected, so the counter tracks the profile on screen.
    photoAdapter = new WantDatePhotoAdapter(currentUser, getLayoutInflater());
    avatarPager.setAdapter(photoAdapter);
    avatarPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // Pages are 0-based, so the second photo shows as 2/N.
        countLabel.setText(position + 1 + "/" + currentUser.getPhotoCount());
      }
    });
  }

  private void sendResponse(String answer) {
    suppressDialog();
    // The id is read from currentUser at call time, before showNext replaces it. A server message
    // is shown in a dialog only when one comes back.
    serverApi.voteWantDate(currentUser.getProfileId(), answer, new ServerCallback(this) {
      @Override
      protected void onResponse(ApiTask task, ApiResponse response) {
        VoteResultResponse voteResultResponse = (VoteResultResponse) response;
        String result = voteResultResponse.getMessage();
        if (result != null) {
          AlertDialog.Builder builder = new AlertDialog.Builder(WantDateActivity.this);
          builder.setTitle(R.string.want_date);
          builder.setMessage(result);
          builder.setNeutralButton(android.R.string.ok, null);
          builder.show();
        }
      }
    });
  }

  private void setButtonsEnabled(boolean enabled) {
    yesButton.setEnabled(enabled);
    noButton.setEnabled(enabled);
    resetMenu();
  }

  final void showNext() {
    int usersCount = users != null ? users.size() : 0;
    // With 5 users and currentIndex 3, 3 + 1 < 5 shows index 4. From index 4 a fresh list is
    // requested. A null list counts as empty.
    if (currentIndex + 1 < usersCount) {
      showUser(currentIndex + 1);
    } else {
      loadUsers();
    }
  }

  private void showTip() {
    new EncountersTipDialog().show(getSupportFragmentManager(), "encPlayNow");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.want_date_activity);

    nameView = (TextView) ViewFinder.find(this, R.id.name);
    locationView = (TextView) ViewFinder.find(this, R.id.location);

    countLabel = (TextView) ViewFinder.find(this, R.id.num_photos);
    emptyView = ViewFinder.find(this, R.id.empty);

    avatarPager = (ViewPager) ViewFinder.find(this, R.id.avatar);
    avatarPager.setPageMargin(UiUtils.dpToPx(getResources(), 15));

    yesButton = ViewFinder.find(this, R.id.yes_btn);
    yesButton.setOnClickListener(new OneShotClickListener(clickGuard) {
      @Override
      public void onClicked(View button) {
        // The vote goes out first, then the view moves to the next profile.
        sendResponse("yes");
        showNext();
      }
    });
    // Both buttons start disabled; loadUsers enables them once a non-empty list arrives.
    yesButton.setEnabled(false);
    noButton = ViewFinder.find(this, R.id.no_btn);
    noButton.setOnClickListener(new OneShotClickListener(clickGuard) {
      @Override
      public void onClicked(View button) {
        sendResponse("no");
        showNext();
      }
    });
    noButton.setEnabled(false);
    loadUsers();
  }

  @Override
  protected void onDestroy() {
    // The adapter exists only if a profile was ever shown.
    if (photoAdapter != null) {
      photoAdapter.recycleAll();
    }
    avatarPager.removeAllViews();
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    int showTipCount = this.app.getEncountersTips();
    String sessionToken = userSession.getSessionToken();
    Profile ownProfile = userSession.getProfile();
    // The tip shows only while fewer than 3 have been counted, only once per session token, and
    // only if the user's own profile has photos. After it shows, the stored count goes up by one
    // and the token is remembered.
    if (showTipCount < 3 && !sessionToken.equals(lastTipSessionToken) &&
        ownProfile.getPhotoCount() > 0) {
      showTip();
      this.app.setEncountersTips(showTipCount + 1);
      lastTipSessionToken = sessionToken;
    }
  }
}
