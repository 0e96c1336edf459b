/*
 * Shows the user's chat contacts in a paged list. onResume rebuilds the adapter when the session
 * marks the list stale, when the intent carries the refresh flag, or when no adapter exists yet. A
 * long press checks a row, and the action-mode callback reads that checked position to find the
 * profile to delete, block or unblock. Server responses fill pages through load. Incoming server
 * messages update a contact's unread count or insert a new contact at the top.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.talbevan.list.InflatingListAdapter;
import com.talbevan.list.LoadingAdapterLoader;
import com.talbevan.list.LoadingListAdapter;
import com.talbevan.list.LoadingListLayout;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.ServerMessage;
import com.talbevan.meet4u.server.response.ContactListResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.BooleanExtra;

import java.util.ArrayList;

/**
 * Lists the user's chat contacts, loaded 20 per page through load. A long press on a row opens
 * an action mode that removes the chat or blocks or unblocks the contact.
 */
public class ChatsListActivity extends MeetActivity implements LoadingAdapterLoader<Profile> {

  /**
   * Intent flag that forces a rebuild in onResume; it is written back as false after the rebuild
   * so later resumes with the same intent keep the current list.
   */
  protected final static BooleanExtra refreshFlagKey = new BooleanExtra("refresh");

  /**
   * Non-null only while the contextual bar is showing; the long-press listener uses it to choose
   * between starting a new mode and invalidating the current one.
   */
  ActionMode actionMode;

  /**
   * Replaced with a fresh instance each time onResume rebuilds the list; the action mode and
   * message handling always act on the current instance.
   */
  LoadingListAdapter<Profile> adapter;

  private LoadingListLayout listLayout;

  ActionMode.Callback actionModeCallback =
      new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
          mode.getMenuInflater().inflate(R.menu.chats_list_action_mode, menu);
          return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
          // The checked row is set by the long-press listener before this runs, so it picks the
          // profile whose block state the icon reflects.
          int position = adapter.getListView().getCheckedItemPosition();
          Profile profile = adapter.getItem(position);
          if (profile != null) {
            for (int i = 0; i < menu.size(); i++) {
              MenuItem item = menu.getItem(i);
              if (item.getItemId() == R.id.block) {
                // The icon shows the action that a tap will perform, so a profile already on the
                // blacklist gets the unblock icon.
                if (profile.isInBlackList()) {
                  item.setIcon(R.drawable.ng_unblock_chat_icon);
                } else {
                  item.setIcon(R.drawable.ng_block_chat_icon);
                }
                break;
              }
            }
          }
          return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
          int position = adapter.getListView().getCheckedItemPosition();
          Profile profile = adapter.getItem(position);

          boolean result = false;

          // Handle item selection
          switch (item.getItemId()) {
            case R.id.remove:
              suppressDialog();
              serverApi.deleteChatContact(profile.getProfileId(), new ServerCallback(ChatsListActivity.this));
              // The row is removed locally at once, without waiting for the server callback.
              adapter.removeItem(position);
              mode.finish();
              result = true;
              break;
            case R.id.block:
              suppressDialog();
              if (profile.isInBlackList()) {
                serverApi.unblockUser(profile.getProfileId(), new ServerCallback(ChatsListActivity.this));
              } else {
                serverApi.blockUser(profile.getProfileId(), new ServerCallback(ChatsListActivity.this));
              }
              // The local flag flips immediately, so the next time the mode is prepared for this
              // profile it shows the opposite icon.
              profile.toggleBlackList();
              mode.finish();
              result = true;
          }

          return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
          // Clearing the choices stops getCheckedItemPosition from returning a stale row later,
          // and the redraw drops the checked highlight; nulling actionMode makes the next long
          // press start a fresh mode.
          adapter.getListView().clearChoices();
          adapter.notifyDataSetChanged();
          actionMode = null;
        }
      };

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.chats_list_activity);

    // Only the layout is kept here; the adapter is built in onResume so it can be rebuilt on later
    // resumes.
    listLayout = (LoadingListLayout) ViewFinder.find(this, R.id.list_group);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The options menu appears only when the session has a logged-in profile; returning false
    // shows no menu.
    Profile user = userSession.getProfile();
    if (user != null) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.chats_menu, menu);
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected void onDestroy() {
    if (adapter != null) {
      adapter.clear();
    }

    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent lets onResume read the refresh flag from the newest intent
    // rather than from the one that created the activity.
    setIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    clearNotifications();

    Intent intent = getIntent();
    if (sessionState.isChatListStale() || refreshFlagKey.get(intent) || null == adapter) {

      // The old adapter's contents are cleared before a new, empty adapter takes its place.
      if (adapter != null) {
        adapter.clear();
      }

      adapter = new InflatingListAdapter<Profile>(this, R.layout.chat_list_item);
      adapter.setup(listLayout, null, new ArrayList<Profile>());
      adapter.setOnItemClickListener(
          new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

              Profile profile = (Profile) parent.getAdapter().getItem(position);
              // Tapping a row while a row is checked also ends the action mode and clears the
              // check, so the contextual bar does not stay up over the chat being opened.
              adapter.notifyDataSetChanged();
              UserActivity.start(ChatsListActivity.this, profile, ProfileAction.CHAT, false);

              if (actionMode != null) {
                actionMode.finish();
              }

              adapter.getListView().clearChoices();
            }
          });

      adapter
          .getListView()
          .setOnItemLongClickListener(
              new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row must be checked before the mode is started or invalidated, because
                    // both callbacks read the checked position.
                    adapter.getListView().setItemChecked(position, true);
                 if (actionMode == null) {
                      actionMode = startSupportActionMode(actionModeCallback);
                  } else {
                      actionMode.invalidate();
                 }
                  return true;
                }
              });

      // Both rebuild triggers are reset here; otherwise every resume would throw the loaded pages
      // away.
      sessionState.setChatListStale(false);
      refreshFlagKey.put(intent, false);
    }
  }

  public static void start(Context context) {
    // Marks the list stale so that an existing instance brought forward also rebuilds its list on
    // resume.
    MeetApp.getInstance().getSessionState().setChatListStale(true);
    start(context, ChatsListActivity.class);
  }

  @Override
  public void load(final LoadingListAdapter<Profile> adapter, int offset) {
    suppressDialog();
    ApiTask apiTask =
        new ApiTask(
            new ServerCallback(ChatsListActivity.this) {
              @Override
              public void onResponse(ApiTask task, ApiResponse response) {
                ContactListResponse loadChatsResponse = (ContactListResponse) response;
                adapter.onPageLoaded(
                    loadChatsResponse.getTotal(),
                    loadChatsResponse.getItems());
              }
            },
            new ContactListResponse());
    // Converts the adapter's item offset into a 1-based page number: offset 0 gives page 1, offset
    // 20 gives page 2, and offset 45 gives 45/20 + 1 = 3.
    apiTask.addParam("page", offset / 20 + 1);
    apiTask.addParam("perPage", 20);
    apiTask.execute(MeetApp.getHttpSession(), ApiUrl.CHAT_CONTACTS_URL.toString());
  }

  @Override
  protected void onServerMessage(ServerMessage message) {
    // This is the user's total unread count, stored in the session below; the per-contact count
    // comes from getContactUnreadCount.
    int unreadMessages = message.getUnreadCount();
    long contactId = message.getContactId();

    boolean updated = false;
    // Linear search by profile id; only the first match is updated, and the loop then stops.
    for (int i = 0; i < adapter.getCount(); i++) {
      Profile profile = adapter.getItem(i);
      if (profile.getProfileId() == contactId) {
        profile.setNewMessagesCount(message.getContactUnreadCount());
        adapter.notifyDataSetChanged();
        updated = true;
        break;
      }
    }

    // A sender not yet in the list is added as the first row, and the list scrolls to it.
    if (!updated) {
      adapter.insertItem(0, message.getContact());
      adapter.getListView().setSelection(0);
    }

    userSession.setUnreadMessages(unreadMessages);

    showMessage(message.getContact(), message.getMessage().getText());
  }
}
