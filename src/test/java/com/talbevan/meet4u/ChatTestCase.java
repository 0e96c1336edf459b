/*
 * Shared steps for Robolectric chat tests. olgaWritesToMike creates both accounts, logs Mike in
 * and waits for the unread count, leaving main, me and the two addresses in fields that the other
 * steps read. chatList and openChat build on main. openChat also stores userScreen, which
 * returnWith needs, so openChat must run before returnWith. The static helpers read rows of a
 * ChatFragment, and olgasMessages fetches the conversation as Olga sees it.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Chat tests' steps: Olga (seeded) writes to Mike, who opens the chat from his chat list. */
abstract class ChatTestCase extends AppTestCase {
  static int run;
  String olga, mike;
  /**
   * Mike's profile id, read after he logs in; Olga sends to it and olgasMessages reads by it.
   */
  long me;
  FlirtsActivity main;
  /** The chat's screen, to pause it while another screen is in front. */
  ActivityController<UserActivity> userScreen;

  /** Olga (seeded) writes first; Mike signs up and logs in; returns once the long poll told Mike. */
  void olgaWritesToMike() throws Exception {
    olgaWritesToMike(() -> {});
  }

  /**
   * Like Runnable but allowed to throw, so a hook can call the helpers that throw checked
   * exceptions.
   */
  interface Step {
    void run() throws Exception;
  }

  /** As above; beforeLogin runs once Mike's account exists. */
  void olgaWritesToMike(Step beforeLogin) throws Exception {
    run++;
    olga = "olga" + run + "@x.org";
    mike = "mike" + run + "@x.org";
    seedUser(olga, "Olga", false, true);
    signUp(mike, "secret1", "Mike", true);
    // Runs after Mike's account exists and before he logs in.
    beforeLogin.run();
    main = logIn(mike, "secret1");
    me = app().getUserSession().getProfile().getProfileId();
    asUser(olga, "/app/rest/contacts/sendMessage", "contactId", "" + me, "message", "Hi Mike :)");
    // The message reaches Mike through the long poll, not through this call, so the step waits
    // until the session counts exactly one unread message.
    waitFor("the long poll's new message", () -> app().getUserSession().getUnreadMessages() == 1);
  }

  ChatsListActivity chatList() throws Exception {
    ChatsListActivity.start(main);
    ChatsListActivity list = next(main, ChatsListActivity.class);
    // Waits for both adapter items and drawn children, because openChat clicks getChildAt(0),
    // which is null until the list lays out a row.
    waitFor("the contacts", () -> list.adapter.getCount() > 0 && list.adapter.getListView().getChildCount() > 0);
    return list;
  }

  static String text(View row, int id) {
    TextView t = (TextView) row.findViewById(id);
    // A hidden field reads as an empty string, so checks treat hidden and blank alike.
    return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
  }

  UserActivity openChat() throws Exception {
    ChatsListActivity list = chatList();
    ListView lv = list.adapter.getListView();
    lv.performItemClick(lv.getChildAt(0), 0, 0);
    // Robolectric only records the started intent, so the chat screen is built from it here and
    // kept in userScreen for returnWith.
    Intent intent = shadowOf(list).getNextStartedActivity();
    assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
    userScreen = Robolectric.buildActivity(UserActivity.class, intent).setup().visible();
    UserActivity user = userScreen.get();
    ChatFragment chat = chat(user);
    // messageAdapter stays null until the fragment sets it up, hence the null check before the
    // count.
    waitFor("the messages", () -> chat.messageAdapter != null && chat.messageAdapter.getCount() > 0);
    return user;
  }

  /** The next screen started for a result (plain starts are recorded in the same queue). */
  static ShadowActivity.IntentForResult startedForResult(Activity from) {
    ShadowActivity.IntentForResult next;
    do {
      next = shadowOf(from).getNextStartedActivityForResult();
    } while (next != null && next.requestCode == -1);
    return next;
  }

  /** The chat's screen (stopped while the started one was in front) comes back with the result. */
  void returnWith(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
    // Delivers the result first, then restarts and resumes the screen as if it came back to the
    // front.
    shadowOf(userScreen.get()).receiveResult(started.intent, resultCode, data);
    userScreen.restart().resume();
  }

  static ChatFragment chat(UserActivity user) {
    // Throws ClassCastException if the user screen shows any other fragment.
    return (ChatFragment) user.currentFragment;
  }

  /** The row of the newest message as the list draws it now. */
  static View lastRow(ChatFragment chat) {
    ListView lv = chat.messageAdapter.getListView();
    // A null convertView makes the adapter build a fresh row, so the row reflects the adapter's
    // data even before the list draws it.
    return chat.messageAdapter.getView(chat.messageAdapter.getCount() - 1, null, lv);
  }

  /** The drawn row showing the text. */
  static View shownRow(ChatFragment chat, String text) {
    ListView lv = chat.messageAdapter.getListView();
    for (int i = 0; i < lv.getChildCount(); i++) {
      // Rows without an R.id.text view are skipped, and only drawn children are searched, so a
      // message outside the drawn rows fails.
      if (lv.getChildAt(i).findViewById(R.id.text) != null && text.equals(text(lv.getChildAt(i), R.id.text))) {
        return lv.getChildAt(i);
      }
    }
    throw new AssertionError("no row shows " + text);
  }

  JSONArray olgasMessages() throws Exception {
    JSONObject reply = asUser(olga, "/app/rest/contacts/getMessagesDesc", "contactId", "" + me);
    // optJSONArray gives null when message is missing or not an array, so callers must allow for
    // null.
    return reply.getJSONObject("messages").optJSONArray("message");
  }

  void send(ChatFragment chat, String text) {
    chat.messageInput.setText(text);
    chat.getView().findViewById(R.id.send).performClick();
  }
}
