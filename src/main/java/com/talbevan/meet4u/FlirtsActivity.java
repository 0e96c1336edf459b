/*
 * Runs the main users screen, where one profile list, kept on the app object, is shared by a grid
 * fragment, a list fragment and a paging adapter. onCreate and onPostCreate find the views and
 * fragments and open any pending section. onResume then either reuses the stored list, restoring
 * its separators, scroll positions and total, or builds a new list and starts a default search.
 * Radio changes and load-more requests send serverApi.searchProfiles with the one searchCallback,
 * and pageRequested blocks further page requests while it is set. onPause saves both scroll
 * positions on the app so that a later resume can restore them.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talbevan.OneShotClickListener;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.ServerMessage;
import com.talbevan.meet4u.server.response.SeparatorItem;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.BooleanExtra;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts three fragments that share one users list: look-at-me, a list shown when the settings
 * ask for a list, and a grid shown otherwise. The radio group picks the search tag and whether
 * look-at-me is shown.
 */
public class FlirtsActivity extends MeetActivity implements AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, LoadMoreListener<Profile> {
  /**
   * Intent flag written by open. onResume reads it once and then removes it, so the post-login
   * launcher runs once for each intent.
   */
  private static final BooleanExtra afterLoginKey = new BooleanExtra("afterLogin");
  /**
   * The same instance is stored on the app and passed to both fragments and the adapter, so a
   * later onResume can pick it up again.
   */
  List<Profile> users;
  private LookAtMeFragment lookAtMeFragment;
  private SeparatorLoadingListFragment<Profile> listFragment;
  private LoadingGridFragment<Profile> gridFragment;
  private RadioGroup searchTypeSelector;
  private FlirtsResponseHandler searchCallback;
  private UsersGalleryAdapter usersAdapter;
  /**
   * Set when onLoadMore requests the next page. While it is true, onLoadMore ignores further
   * calls.
   */
  boolean pageRequested;
  private TextView unreadMessages;
  private Profile currentUser;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // One response handler serves every profile search that searchBy and onLoadMore send.
    searchCallback = new FlirtsResponseHandler(this, this);
    setContentView(R.layout.flirts_activity);
    ImageButton wink = ViewFinder.find(this, R.id.wink_bomb_btn);
    wink.setOnClickListener(new OneShotClickListener(clickGuard) {
      @Override
      public void onClicked(View view) {
        WinkBombDialog.show(FlirtsActivity.this);
      }
    });

    // The selector's listener is attached only in onResume, after the users list exists, so a
    // button checked before then starts no search.
    searchTypeSelector = ViewFinder.find(this, R.id.search_type_selector);
  }

  /**
   * Runs after onStart and before onResume. onResume uses all three fragment fields without null
   * checks, so it relies on them being set here.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    Fragment list = getSupportFragmentManager().findFragmentById(R.id.list_fragment);

    // instanceof also fails for null, so a missing fragment leaves listFragment unset.
    if (list instanceof SeparatorLoadingListFragment) {
      listFragment = (SeparatorLoadingListFragment<Profile>) list;
      listFragment.setItemClickListener(this);

      TextView emptyText = ViewFinder.find(listFragment.getView(), R.id.empty_text);

      Button emptyBtn = ViewFinder.find(listFragment.getView(), R.id.empty_btn);
      // The empty-state button is hidden in both the list and the grid.
      emptyBtn.setVisibility(View.GONE);
    }

    Fragment grid = getSupportFragmentManager().findFragmentById(R.id.grid_fragment);

    if (grid instanceof LoadingGridFragment) {
      gridFragment = (LoadingGridFragment<Profile>) grid;
      gridFragment.setItemClickListener(this);

      TextView emptyText = ViewFinder.find(gridFragment.getView(), R.id.empty_text);

      Button emptyBtn = ViewFinder.find(gridFragment.getView(), R.id.empty_btn);
      emptyBtn.setVisibility(View.GONE);
    }

    // Unlike the list and the grid, this lookup is cast directly, so the layout must hold a
    // LookAtMeFragment under this id.
    lookAtMeFragment = (LookAtMeFragment) getSupportFragmentManager().findFragmentById(R.id.look_at_me_fragment);
    lookAtMeFragment.setThreeAcross(true);

    ImageButton chats = ViewFinder.find(toolbar, R.id.chats_btn);
    chats.setOnClickListener(new OneShotClickListener(clickGuard) {
      @Override
      public void onClicked(View view) {
        ChatsListActivity.start(FlirtsActivity.this);
      }
    });
    // The toolbar's chats button is the main screen's own.
    chats.setVisibility(View.VISIBLE);

    unreadMessages = ViewFinder.find(toolbar, R.id.unread_msgs);

    // The pending section is cleared before it is opened, so it opens only once even if this
    // method runs again.
    String pendingMenuItem = sessionState.getPendingSection();
    sessionState.setPendingSection(null);
    openSection(pendingMenuItem);
  }

  @Override
  protected void showLogoutDialog() {
    // Confirming clears the stored profile and the notifications, then starts the login screen.
    // Cancel only closes the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setIcon(android.R.drawable.ic_dialog_info);
    builder.setTitle(R.string.logout_dialog_title);
    builder.setMessage(R.string.logout_dialog_message);
    builder.setPositiveButton(R.string.logout_dialog_yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // With the profile cleared, the next onResume here finds no user and redirects to login.
        userSession.setProfile(null);
        clearNotifications();
        LogRegActivity.start(FlirtsActivity.this, true);
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // When there is no profile, the user is sent to login and this activity finishes, and every
    // step below is skipped.
    currentUser = userSession.getProfile();
    if (currentUser == null) {
      LogRegActivity.start(this, false);
      finish();
    } else {
      updateUnreadCount();

      boolean dataStale = sessionState.isStale();
      // A reload happens when the session marks the data stale, when either fragment has not
      // loaded, or when the adapter has been released. Example: stale false, both fragments loaded
      // and an adapter present means no reload, and only the total is pushed.
      boolean reload = dataStale || !gridFragment.isLoaded() || !listFragment.isLoaded() || usersAdapter == null;
      // true when previously loaded users are reused and their positions must be restored
      boolean restored = false;

      // Same data is kept, so both fragments only take the adapter's current total.
      if (!reload) {
        int total = usersAdapter.getTotalCount();
        // A total of 0 leaves the counts the fragments already have.
        if (total > 0) {
          gridFragment.setCount(total);
          listFragment.setCount(total);
        }
      } else {
        releaseUsers();
        // The listener is detached so that the check of search_default below does not fire
        // onCheckedChanged and run searchBy on top of applySearch.
        searchTypeSelector.setOnCheckedChangeListener(null);

        users = app.getProfiles();
        // restored is true only when the app still holds a list and the session has not marked it
        // stale. A stale or absent list is replaced by an empty one.
        restored = users != null && !dataStale;

        if (!restored) {
          // The new list goes on the app before the search, so the next onResume can reuse it. 150
          // is only its starting capacity.
          users = new ArrayList<Profile>(150);
          app.setProfiles(users);
          searchTypeSelector.check(R.id.search_default);
          applySearch(userSession.getSearchPreferences(), "default");
        }

        gridFragment.setup(this, users, R.layout.user_grid_item, R.layout.loading, 3, false);
        listFragment.setup(this, users, R.layout.user_list_item, R.layout.loading);
        usersAdapter = new UsersGalleryAdapter(getLayoutInflater());
        usersAdapter.setProfiles(users);
        app.setUsersGalleryAdapter(usersAdapter);
        // The listener is reattached only after both fragments and the adapter are set up with the
        // current list.
        searchTypeSelector.setOnCheckedChangeListener(this);
        updateFragmentsVisibility();
        // From here on, resumes reuse this data until open or openSection marks it stale again.
        sessionState.setStale(false);
      }

      // Separators, scroll positions and the total that were saved on the app are applied again.
      // The positions come from onPause.
      if (restored) {
        List<SeparatorItem> items = app.getSeparators();
        if (items != null && items.size() > 0) {
          applySeparators(items);
        }
        gridFragment.selectPosition(app.getGridPosition());
        listFragment.selectPosition(app.getListPosition());
        updateTotal(app.getTotal());
      }

      if (sessionState.isNewUser()) {
        // The dialog is posted 300 ms later, and the flag is cleared at once, so the dialog is
        // scheduled only once for each new user.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            new AddPhotoDialog().show(getSupportFragmentManager(), "addPhoto");
          }
        }, 300L);
        sessionState.setNewUser(false);
      }

      if (afterLoginKey.get(getIntent())) {
        // The extra is removed before the delayed launch, so a later resume with the same intent
        // does not launch it again.
        getIntent().removeExtra(afterLoginKey.getKey());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AfterLoginLauncher.launch(FlirtsActivity.this);
            }
        }, 350L);
      }
    }
  }

  @Override
  protected void onPause() {
    // Each fragment's first visible position is saved on the app for the restored path of
    // onResume. Null checks skip fragments that were not found.
    if (gridFragment != null) {
      app.setGridPosition(gridFragment.firstVisiblePosition());
    }

    if (listFragment != null) {
      app.setListPosition(listFragment.firstVisiblePosition());
    }

    super.onPause();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // open adds CLEAR_TOP and, unless clearTop is set, SINGLE_TOP, so an existing instance can
    // receive a new intent. Storing it lets onResume see that intent's afterLogin extra.
    setIntent(intent);
  }

  @Override
  protected void onServerMessage(ServerMessage msg) {
    super.onServerMessage(msg);
    // Every server message refreshes the unread badge after the base class has handled it.
    updateUnreadCount();
  }

  private void updateUnreadCount() {
    int unread = userSession.getUnreadMessages();
    UiUtils.setCountText(unreadMessages, unread, 9, View.GONE);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.flirts_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.search) {
      SearchDialogFragment.show(this);
    } else if (item.getItemId() == R.id.share) {
      shareApp();
    }
    // Both handled items still pass to the base class, and its result is returned.
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    releaseUsers();
    super.onDestroy();
  }

  /**
   * Only this activity's references are dropped. The list stored on the app stays for the next
   * onResume to reuse.
   */
  private void releaseUsers() {
    if (users != null) {
      users = null;
    }

    if (usersAdapter != null) {
      usersAdapter = null;
    }
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {

    // Look-at-me shows the current profile and sends no search. Each other button sets its tag and
    // requests profiles from offset 0. Every change then updates which fragment is visible.
    if (checkedId == R.id.search_look_at_me) {
      lookAtMeFragment.setProfile(userSession.getProfile());
    } else if (checkedId == R.id.search_default) {
      searchBy("default");
    } else if (checkedId == R.id.search_new) {
      searchBy("new");
    } else if (checkedId == R.id.search_top) {
      searchBy("topLiked");
    }

    updateFragmentsVisibility();
  }

  @Override
  public void onLoadMore(LoadingListFragment<Profile> fragment, int offset) {
    if (!pageRequested) {
      // The offset is an index into users. A request for 30 more items goes out only when
      // the offset reaches the loaded count. Otherwise the views are updated to the app's current
      // total.
      if (offset >= users.size()) {
        // Example: with 30 users loaded, an offset of 30 requests profiles 30 to 59, while an
        // offset of 12 only refreshes the total.
        suppressDialog();
        serverApi.searchProfiles(userSession.getSearchPreferences(), offset, 30, searchCallback);
        pageRequested = true;
      } else {
        updateTotal(app.getTotal());
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The clicked position is passed unchanged to the gallery screen.
    UsersGalleryActivity.startAt(this, position);
  }

  /**
   * Does nothing while users is null, which is before onResume builds the list or after
   * releaseUsers. Otherwise it clears the list and views, then asks for the first 30 profiles
   * under the new tag.
   */
  private void searchBy(String searchTag) {
    if (users != null) {
      applySearch(userSession.getSearchPreferences(), searchTag);
      suppressDialog();
      serverApi.searchProfiles(userSession.getSearchPreferences(), 0, 30, searchCallback);
    }
  }

  private void updateFragmentsVisibility() {
    boolean asList = userSession.getSearchPreferences().isShowAsList();

    // Each branch runs only when its target fragment is not already visible, which avoids
    // redundant transactions. A checked look-at-me takes priority over the list setting.
    if (searchTypeSelector.getCheckedRadioButtonId() == R.id.search_look_at_me) {
      if (!lookAtMeFragment.isVisible()) {
        showFragment(lookAtMeFragment, true);
        showFragment(gridFragment, false);
        showFragment(listFragment, false);
      }
    } else if (asList && !listFragment.isVisible()) {
      showFragment(lookAtMeFragment, false);
      showFragment(gridFragment, false);
      showFragment(listFragment, true);
    } else if (!asList && !gridFragment.isVisible()) {
      showFragment(lookAtMeFragment, false);
      showFragment(gridFragment, true);
      showFragment(listFragment, false);
    }
  }

  /**
   * Each call commits its own transaction, so one switch of views makes three separate commits.
   */
  private void showFragment(Fragment fragment, boolean show) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

    if (show) {
      transaction.show(fragment);
    } else {
      transaction.hide(fragment);
    }

    transaction.commit();
  }

  /**
   * The adapter's total is reset to 0 before both fragments reload. The null checks matter because
   * on the fresh path of onResume the adapter has just been released, so only the fragments reload
   * then.
   */
  private void reloadLists() {
    if (usersAdapter != null) {
      usersAdapter.setTotalCount(0);
    }

    if (listFragment != null) {
      listFragment.reload();
    }

    if (gridFragment != null) {
      gridFragment.reload();
    }
  }

  /**
   * The tag is set on the preferences first, so they already carry it when searchBy sends its
   * request right after this returns.
   */
  private void applySearch(SearchPreferences searchPreferences, String searchTag) {
    searchPreferences.setSearchTag(searchTag);
    users.clear();
    app.clearSeparators();

    reloadLists();
  }

  /**
   * Each separator is added to both fragments at its global index, so the grid and the list place
   * the same separators.
   */
  void applySeparators(List<SeparatorItem> items) {
    for (SeparatorItem item : items) {
      int position = item.getGlobalIndex();
      String separator = item.getText();

      gridFragment.addSeparator(position, separator);
      listFragment.addSeparator(position, separator);
    }
  }

  /**
   * One total is pushed to the adapter and to both fragments, and each null check skips a part
   * that is not yet set up.
   */
  void updateTotal(int total) {

    if (usersAdapter != null) {
      usersAdapter.setTotalCount(total);
    }

    if (listFragment != null) {
      listFragment.setCount(total);
    }

    if (gridFragment != null) {
      gridFragment.setCount(total);
    }
  }

  public static void open(Context context, boolean clearTop) {
    // Opens without the after-login flag.
    open(context, clearTop, false);
  }

  /**
   * Marks the lists stale before starting the activity.
   */
  public static void open(Context context, boolean clearTop, boolean afterLogin) {
    MeetApp.getInstance().getSessionState().setStale(true);

    // The fade transition is applied only when the caller is LogoActivity.
    if (context instanceof LogoActivity) {
      ((LogoActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    Intent intent = new Intent(context, FlirtsActivity.class);
    afterLoginKey.put(intent, afterLogin);
    // CLEAR_TOP is always added. When clearTop is false, SINGLE_TOP is added too, so an existing
    // instance on top receives onNewIntent instead of being created again.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    if(!clearTop) {
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    context.startActivity(intent);
  }

  @Override
  public void resetMenu() {
    // After the base reset, the look-at-me fragment is also reset if it has been found.
    super.resetMenu();

    if (lookAtMeFragment != null) {
      lookAtMeFragment.reset();
    }
  }

  /**
   * Null, empty or unknown actions are ignored. "lookatme" and "favourites" also mark their
   * section to reload.
   */
  private void openSection(String pendingMenuItem) {
    if (!TextUtils.isEmpty(pendingMenuItem)) {
      switch (pendingMenuItem) {
        case "contacts":
          ChatsListActivity.start(this);
          break;
        case "profile":
          ProfileActivity.start(this);
          break;
        case "money":
          MoneyActivity.start(this, userSession.getProfile());
          break;
        case "gifts":
          ViewGiftsActivity.start(this, userSession.getProfile());
          break;
        case "lookatme":
          LookAtMeActivity.start(this);
          sessionState.setLookAtMeStale(true);
          break;
        case "favourites":
          FavoritesActivity.open(this);
          // Marks the users list stale, so the next onResume here reloads it.
          sessionState.setStale(true);
          break;
      }
    }
  }
}
