package com.talbevan.meet4u;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChatTest extends AppTestCase {
  private static int run;
  private String olga, mike;
  private long me;
  private FlirtsActivity main;

  /** Olga (seeded) writes first; Mike signs up and logs in; returns once the long poll told Mike. */
  private void olgaWritesToMike() throws Exception {
    run++;
    olga = "olga" + run + "@x.org";
    mike = "mike" + run + "@x.org";
    seedUser(olga, "Olga", false, true);
    signUp(mike, "secret1", "Mike", true);
    main = logIn(mike, "secret1");
    me = app().getUserSession().getProfile().getProfileId();
    asUser(olga, "/app/rest/contacts/sendMessage", "contactId", "" + me, "message", "Hi Mike :)");
    waitFor("the long poll's new message", () -> app().getUserSession().getUnreadMessages() == 1);
  }

  private ChatsListActivity chatList() throws Exception {
    ChatsListActivity.start(main);
    ChatsListActivity list = next(main, ChatsListActivity.class);
    waitFor("the contacts", () -> list.adapter.getCount() > 0 && list.adapter.getListView().getChildCount() > 0);
    return list;
  }

  private static String text(View row, int id) {
    TextView t = (TextView) row.findViewById(id);
    return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
  }

  private UserActivity openChat() throws Exception {
    ChatsListActivity list = chatList();
    ListView lv = list.adapter.getListView();
    lv.performItemClick(lv.getChildAt(0), 0, 0);
    UserActivity user = next(list, UserActivity.class);
    ChatFragment chat = chat(user);
    waitFor("the messages", () -> chat.messageAdapter != null && chat.messageAdapter.getCount() > 0);
    return user;
  }

  private static ChatFragment chat(UserActivity user) {
    return (ChatFragment) user.currentFragment;
  }

  /** The row of the newest message as the list draws it now. */
  private static View lastRow(ChatFragment chat) {
    ListView lv = chat.messageAdapter.getListView();
    return chat.messageAdapter.getView(chat.messageAdapter.getCount() - 1, null, lv);
  }

  /** The drawn row showing the text. */
  private static View shownRow(ChatFragment chat, String text) {
    ListView lv = chat.messageAdapter.getListView();
    for (int i = 0; i < lv.getChildCount(); i++) {
      if (lv.getChildAt(i).findViewById(R.id.text) != null && text.equals(text(lv.getChildAt(i), R.id.text))) {
        return lv.getChildAt(i);
      }
    }
    throw new AssertionError("no row shows " + text);
  }

  private JSONArray olgasMessages() throws Exception {
    JSONObject reply = asUser(olga, "/app/rest/contacts/getMessagesDesc", "contactId", "" + me);
    return reply.getJSONObject("messages").optJSONArray("message");
  }

  private void send(ChatFragment chat, String text) {
    chat.messageInput.setText(text);
    chat.getView().findViewById(R.id.send).performClick();
  }

  @Test
  public void chatListShowsUnreadCountsAndFollowsTheLongPoll() throws Exception {
    olgaWritesToMike();
    ChatsListActivity list = chatList();
    ListView lv = list.adapter.getListView();
    assertEquals("Olga", text(lv.getChildAt(0), R.id.name));
    assertEquals("+1", text(lv.getChildAt(0), R.id.unread_msgs));
    screenshot(list, "chat_list");

    asUser(olga, "/app/rest/contacts/sendMessage", "contactId", "" + me, "message", "Are you there?");
    waitFor("Olga's count to grow", () -> "+2".equals(text(lv.getChildAt(0), R.id.unread_msgs)));
    seedUser("nina" + run + "@x.org", "Nina", false, false);
    asUser("nina" + run + "@x.org", "/app/rest/contacts/sendMessage", "contactId", "" + me, "message", "Hey");
    waitFor("Nina on top", () -> list.adapter.getCount() == 2 && "Nina".equals(text(lv.getChildAt(0), R.id.name)));
    assertEquals("+1", text(lv.getChildAt(0), R.id.unread_msgs));
    assertEquals(3, app().getUserSession().getUnreadMessages());

    lv.performItemClick(lv.getChildAt(1), 1, 1);
    UserActivity user = next(list, UserActivity.class);
    ChatFragment chat = chat(user);
    waitFor("Olga's messages", () -> chat.messageAdapter != null && chat.messageAdapter.getCount() == 2);
    assertEquals("Are you there?", text(lastRow(chat), R.id.text));
    screenshot(user, "chat");
    // read now: the list opened again shows only Nina's count
    ChatsListActivity.start(user);
    ChatsListActivity again = next(user, ChatsListActivity.class);
    waitFor("the contacts", () -> again.adapter.getListView().getChildCount() == 2);
    assertEquals("", text(again.adapter.getListView().getChildAt(1), R.id.unread_msgs));
  }

  @Test
  public void longPressRemovesTheChatOrBlocksTheContact() throws Exception {
    olgaWritesToMike();
    ChatsListActivity list = chatList();
    ListView lv = list.adapter.getListView();
    lv.getChildAt(0).performLongClick();
    assertNotNull(list.actionMode);
    list.actionModeCallback.onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(R.id.block));
    waitFor("the block", () -> server.hits("/app/rest/blacklist/add") == 1);
    JSONObject refused = asUser(olga, "/app/rest/contacts/sendMessage", "contactId", "" + me, "message", "Hello?");
    assertNotEquals(0, refused.getInt("code"));
    assertNull(list.actionMode);

    lv.getChildAt(0).performLongClick();
    list.actionModeCallback.onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(R.id.remove));
    assertEquals(0, list.adapter.getCount());
    waitFor("the removal", () -> server.hits("/app/rest/contacts/deleteContact") == 1);
    int loads = server.hits("/app/rest/contacts/getList");
    ChatsListActivity.start(list);
    ChatsListActivity again = next(list, ChatsListActivity.class);
    waitFor("the list again", () -> server.hits("/app/rest/contacts/getList") > loads);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(0, again.adapter.getCount());
  }

  @Test
  public void sentTextShowsSendingThenSentAndThePaidReadCheck() throws Exception {
    olgaWritesToMike();
    UserActivity user = openChat();
    ChatFragment chat = chat(user);
    send(chat, "  Hello Olga ");
    assertEquals("Hello Olga", text(lastRow(chat), R.id.text));
    assertEquals("Sending…", text(lastRow(chat), R.id.when));
    assertEquals("", chat.messageInput.getText().toString());
    waitFor("the sent message", () -> chat.messageAdapter.getItem(chat.messageAdapter.getCount() - 1).getDate() != null);
    assertEquals("Hello Olga", olgasMessages().getJSONObject(0).getString("text"));
    View row = lastRow(chat);
    assertEquals("Just now", text(row, R.id.when));
    assertEquals("Check if read (5 pts)", text(row, R.id.check_read_btn));
    screenshot(user, "chat_sent");

    row.findViewById(R.id.check_read_btn).performClick();
    assertEquals("Sending…", text(lastRow(chat), R.id.check_status));
    waitFor("the read check", () -> "Not read yet".equals(text(lastRow(chat), R.id.check_status)));
    // Olga reads the chat: the long poll tells Mike's open chat
    olgasMessages();
    waitFor("the read mark", () -> "Read".equals(text(lastRow(chat), R.id.check_status).substring(0, 4)));
  }

  @Test
  public void readCheckWithoutEnoughPointsOffersPointsAndSendsNothing() throws Exception {
    run++;
    olga = "olga" + run + "@x.org";
    mike = "mike" + run + "@x.org";
    seedUser(olga, "Olga", false, true);
    signUp(mike, "secret1", "Mike", true);
    assertEquals(0, asUser(mike, "/app/rest/money/order", "id", "7").getInt("code")); // 100 points spent
    asUser(mike, "/app/rest/contacts/sendMessage", "contactId", "" + seedUser("x" + run + "@x.org", "X", false, false), "message", "-");
    main = logIn(mike, "secret1");
    me = app().getUserSession().getProfile().getProfileId();
    asUser(olga, "/app/rest/contacts/sendMessage", "contactId", "" + me, "message", "Hi Mike :)");
    waitFor("the long poll's new message", () -> app().getUserSession().getUnreadMessages() == 1);
    UserActivity user = openChat();
    ChatFragment chat = chat(user);
    send(chat, "Hello");
    waitFor("the sent message", () -> chat.messageAdapter.getItem(chat.messageAdapter.getCount() - 1).getDate() != null);
    lastRow(chat).findViewById(R.id.check_read_btn).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("This costs 5 points and you have 0. Buy more points?", shadowOf(dialog).getMessage().toString());
    assertEquals(0, server.hits("/app/rest/money/checkMessageStatus"));
  }

  @Test
  public void failedSendShowsNotSent() throws Exception {
    olgaWritesToMike();
    UserActivity user = openChat();
    asUser(olga, "/app/rest/blacklist/add", "userId", "" + me);
    send(chat(user), "Hello?");
    waitFor("the refusal", () -> "Not sent".equals(text(lastRow(chat(user)), R.id.when)));
    assertEquals(1, olgasMessages().length());
  }

  @Test
  public void incomingMessagesAreAddedAndReadAndTheChatCanBeCopiedAndCleared() throws Exception {
    olgaWritesToMike();
    UserActivity user = openChat();
    ChatFragment chat = chat(user);
    asUser(olga, "/app/rest/contacts/sendMessage", "contactId", "" + me, "message", "How are you?");
    waitFor("the pushed message", () -> chat.messageAdapter.getCount() == 2);
    assertEquals("How are you?", text(lastRow(chat), R.id.text));
    waitFor("the read mark", () -> server.hits("/app/rest/contacts/onReadChat") == 1);

    View bubble = shownRow(chat, "How are you?").findViewById(R.id.message);
    assertTrue(bubble.performLongClick());
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    ClipboardManager clipboard = (ClipboardManager) user.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("How are you?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    shadowOf(user).clickMenuItem(R.id.clear);
    assertEquals(0, chat.messageAdapter.getCount());
    waitFor("the cleared chat", () -> server.hits("/app/rest/contacts/deleteContact") == 1);
    assertEquals(2, olgasMessages().length());
    UserActivity.start(user, chat.contact, ProfileAction.CHAT, false);
    UserActivity again = next(user, UserActivity.class);
    int loads = server.hits("/app/rest/contacts/getMessagesDesc");
    waitFor("the empty chat", () -> server.hits("/app/rest/contacts/getMessagesDesc") > loads
        && again.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
    assertEquals("No messages with Olga yet. Say hello!", text(again.findViewById(android.R.id.empty), R.id.text));
  }
}
