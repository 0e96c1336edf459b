package com.talbevan.meet4u;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * End-to-end chat tests: each one drives Mike's app screens while other users act through raw
 * server calls. Their messages, blocks and reads reach the app through its long poll. Server hit
 * counters are read before an action and compared afterwards, because the server and its counts
 * live on across the tests of the class.
 */
public class ChatTest extends ChatTestCase {
  @Test
  public void chatListShowsUnreadCountsAndFollowsTheLongPoll() throws Exception {
    olgaWritesToMike();
    ChatsListActivity list = chatList();
    // Rows are read straight from the list's child views, so the checks below see what is drawn,
    // not only the adapter data.
    ListView lv = list.adapter.getListView();
    assertEquals("Olga", text(lv.getChildAt(0), R.id.name));
    assertEquals("+1", text(lv.getChildAt(0), R.id.unread_msgs));
    screenshot(list, "chat_list");

    // The app is not refreshed by the test; the new count and the popup text can only come from
    // the long poll.
    asUser(olga, "/app/rest/contacts/sendMessage", "contactId", "" + me, "message", "Are you there?");
    waitFor("Olga's count to grow", () -> "+2".equals(text(lv.getChildAt(0), R.id.unread_msgs)));
    assertEquals("Are you there?", text(shadowOf(app()).getLatestPopupWindow().getContentView(), R.id.message));
    seedUser("nina" + run + "@x.org", "Nina", false, false);
    asUser("nina" + run + "@x.org", "/app/rest/contacts/sendMessage", "contactId", "" + me, "message", "Hey");
    // Nina's newer chat moves to the top; the session total is 3, from Olga's 2 and Nina's 1.
    waitFor("Nina on top", () -> list.adapter.getCount() == 2 && "Nina".equals(text(lv.getChildAt(0), R.id.name)));
    assertEquals("+1", text(lv.getChildAt(0), R.id.unread_msgs));
    assertEquals(3, app().getUserSession().getUnreadMessages());

    // After the reordering, Olga's row is at position 1.
    lv.performItemClick(lv.getChildAt(1), 1, 1);
    UserActivity user = next(list, UserActivity.class);
    ChatFragment chat = chat(user);
    // Two messages: the one from olgaWritesToMike and "Are you there?".
    waitFor("Olga's messages", () -> chat.messageAdapter != null && chat.messageAdapter.getCount() == 2);
    assertEquals("Are you there?", text(lastRow(chat), R.id.text));
    screenshot(user, "chat");
    // read now: the list opened again shows only Nina's count
    ChatsListActivity.start(user);
    ChatsListActivity again = next(user, ChatsListActivity.class);
    waitFor("the contacts", () -> again.adapter.getListView().getChildCount() == 2);
    // An empty text means no unread badge, while Nina's row keeps hers.
    assertEquals("", text(again.adapter.getListView().getChildAt(1), R.id.unread_msgs));
  }

  @Test
  public void longPressRemovesTheChatOrBlocksTheContact() throws Exception {
    olgaWritesToMike();
    ChatsListActivity list = chatList();
    ListView lv = list.adapter.getListView();
    // Baselines are taken first because earlier tests in the class have already hit these paths.
    int blocks = server.hits("/app/rest/blacklist/add"), removals = server.hits("/app/rest/contacts/deleteContact");
    lv.getChildAt(0).performLongClick();
    assertNotNull(list.actionMode);
    list.actionModeCallback.onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(R.id.block));
    waitFor("the block", () -> server.hits("/app/rest/blacklist/add") == blocks + 1);
    // The server refuses Olga's message with a non-zero code, which proves the block reached it.
    JSONObject refused = asUser(olga, "/app/rest/contacts/sendMessage", "contactId", "" + me, "message", "Hello?");
    assertNotEquals(0, refused.getInt("code"));
    // Choosing an item also ends the action mode.
    assertNull(list.actionMode);

    lv.getChildAt(0).performLongClick();
    list.actionModeCallback.onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(R.id.remove));
    // The row goes away at once, before the server has confirmed the delete.
    assertEquals(0, list.adapter.getCount());
    waitFor("the removal", () -> server.hits("/app/rest/contacts/deleteContact") == removals + 1);
    int loads = server.hits("/app/rest/contacts/getList");
    ChatsListActivity.start(list);
    ChatsListActivity again = next(list, ChatsListActivity.class);
    // Waiting for a new getList hit, then idling, makes sure the count below comes from the fresh
    // load and not from an empty adapter that has not loaded yet.
    waitFor("the list again", () -> server.hits("/app/rest/contacts/getList") > loads);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(0, again.adapter.getCount());
  }

  @Test
  public void sentTextShowsSendingThenSentAndThePaidReadCheck() throws Exception {
    olgaWritesToMike();
    UserActivity user = openChat();
    ChatFragment chat = chat(user);
    List<Runnable> held = new ArrayList<Runnable>();
    // While held collects the tasks, nothing reaches the server. The real pool is restored
    // afterwards and the collected tasks are run on it.
    ShadowPausedAsyncTask.overrideExecutor(held::add); // the request waits until the row is seen
    // Leading and trailing spaces are trimmed before display, and the input is cleared at once,
    // while the request is still held.
    send(chat, "  Hello Olga ");
    assertEquals("Hello Olga", text(lastRow(chat), R.id.text));
    assertEquals("Sending…", text(lastRow(chat), R.id.when));
    assertEquals("", chat.messageInput.getText().toString());
    ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
    // A non-null date on the last item marks the server's acceptance; until then the row says
    // "Sending…".
    waitFor("the sent message", () -> chat.messageAdapter.getItem(chat.messageAdapter.getCount() - 1).getDate() != null);
    View row = lastRow(chat);
    assertEquals("Just now", text(row, R.id.when));
    assertEquals("Check if read (5 pts)", text(row, R.id.check_read_btn));
    screenshot(user, "chat_sent");

    ShadowPausedAsyncTask.overrideExecutor(held::add);
    row.findViewById(R.id.check_read_btn).performClick();
    // The same holding trick shows the read check's own pending state on the row.
    assertEquals("Sending…", text(lastRow(chat), R.id.check_status));
    ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
    waitFor("the read check", () -> "Not read yet".equals(text(lastRow(chat), R.id.check_status)));
    // Olga reads the chat: the long poll tells Mike's open chat
    assertEquals("Hello Olga", olgasMessages().getJSONObject(0).getString("text"));
    // Only the first four characters are compared, so whatever follows "Read" on the row does not
    // matter.
    waitFor("the read mark", () -> "Read".equals(text(lastRow(chat), R.id.check_status).substring(0, 4)));
  }

  @Test
  public void readCheckWithoutEnoughPointsOffersPointsAndSendsNothing() throws Exception {
    olgaWritesToMike(() -> {
      // The order must succeed, with code 0, for the zero-balance premise of this test.
      assertEquals(0, asUser(mike, "/app/rest/money/order", "id", "7").getInt("code")); // 100 points spent
    });
    UserActivity user = openChat();
    ChatFragment chat = chat(user);
    send(chat, "Hello");
    waitFor("the sent message", () -> chat.messageAdapter.getItem(chat.messageAdapter.getCount() - 1).getDate() != null);
    int checks = server.hits("/app/rest/money/checkMessageStatus");
    lastRow(chat).findViewById(R.id.check_read_btn).performClick();
    // The dialog's text gives the price and the balance, and it offers to buy points instead of
    // checking.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("This costs 5 points and you have 0. Buy more points?", shadowOf(dialog).getMessage().toString());
    // No check request reached the server.
    assertEquals(checks, server.hits("/app/rest/money/checkMessageStatus"));
  }

  @Test
  public void failedSendShowsNotSent() throws Exception {
    olgaWritesToMike();
    UserActivity user = openChat();
    // Olga blocks Mike after his chat has already opened, so the app learns of the refusal only
    // from the send reply.
    asUser(olga, "/app/rest/blacklist/add", "userId", "" + me);
    send(chat(user), "Hello?");
    waitFor("the refusal", () -> "Not sent".equals(text(lastRow(chat(user)), R.id.when)));
    // Olga still has only her own first message; the refused one was not stored.
    assertEquals(1, olgasMessages().length());
  }

  @Test
  public void incomingMessagesAreAddedAndReadAndTheChatCanBeCopiedAndCleared() throws Exception {
    olgaWritesToMike();
    UserActivity user = openChat();
    ChatFragment chat = chat(user);
    int reads = server.hits("/app/rest/contacts/onReadChat"), clears = server.hits("/app/rest/contacts/deleteContact");
    asUser(olga, "/app/rest/contacts/sendMessage", "contactId", "" + me, "message", "How are you?");
    // The pushed message is added to the open chat without a reload.
    waitFor("the pushed message", () -> chat.messageAdapter.getCount() == 2);
    assertEquals("How are you?", text(lastRow(chat), R.id.text));
    // With the chat open, the new message is reported read exactly once.
    waitFor("the read mark", () -> server.hits("/app/rest/contacts/onReadChat") == reads + 1);

    View bubble = shownRow(chat, "How are you?").findViewById(R.id.message);
    assertTrue(bubble.performLongClick());
    // Item 0 of the long-press dialog copies the message text to the clipboard.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    ClipboardManager clipboard = (ClipboardManager) user.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("How are you?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    shadowOf(user).clickMenuItem(R.id.clear);
    // The adapter empties at once; the server call follows.
    assertEquals(0, chat.messageAdapter.getCount());
    waitFor("the cleared chat", () -> server.hits("/app/rest/contacts/deleteContact") == clears + 1);
    // Clearing affects only Mike's side; Olga still has both of her messages.
    assertEquals(2, olgasMessages().length());
    int loads = server.hits("/app/rest/contacts/getMessagesDesc");
    UserActivity.start(user, chat.contact, ProfileAction.CHAT, false);
    UserActivity again = next(user, UserActivity.class);
    // A new getMessagesDesc hit makes sure the empty view reflects the server's answer and not a
    // list that has not loaded yet.
    waitFor("the empty chat", () -> server.hits("/app/rest/contacts/getMessagesDesc") > loads
        && again.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
    assertTrue(text(again.findViewById(android.R.id.empty), R.id.text).startsWith("No messages with Olga"));
    // the first message of the new chat shows the list
    send(chat(again), "Hello again");
    assertEquals(View.VISIBLE, again.findViewById(android.R.id.list).getVisibility());
    assertEquals(View.GONE, again.findViewById(android.R.id.empty).getVisibility());
  }

  @Test
  public void smileyFromThePanelGoesIntoTheMessage() throws Exception {
    olgaWritesToMike();
    ChatFragment chat = chat(openChat());
    chat.messageInput.setText("Hi ");
    chat.messageInput.setSelection(3);
    chat.getView().findViewById(R.id.smileys_btn).performClick();
    ViewGroup panel = (ViewGroup) chat.getView().findViewById(R.id.smile_chooser);
    assertEquals(View.VISIBLE, panel.getVisibility());
    // The third button in the panel inserts ":D" at the cursor, which was set after "Hi ".
    panel.getChildAt(2).performClick(); // :D
    Editable typed = chat.messageInput.getText();
    assertEquals("Hi :D", typed.toString());
    // An ImageSpan draws the smiley over its text, but the text stays ":D", and that is what the
    // server receives.
    assertEquals(1, typed.getSpans(0, typed.length(), ImageSpan.class).length);
    int sends = server.hits("/app/rest/contacts/sendMessage");
    chat.getView().findViewById(R.id.send).performClick();
    waitFor("the sent smiley", () -> server.hits("/app/rest/contacts/sendMessage") == sends + 1);
    assertEquals("Hi :D", olgasMessages().getJSONObject(0).getString("text"));
  }

  private static File picture(File file) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xff3366cc);
    // The parent directories are created because the camera output path can lie in a folder that
    // does not exist yet.
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return file;
  }

  /** Confirms the "send this photo?" question and waits until Olga has the picture. */
  private void confirmAndCheckSent(UserActivity user, ChatFragment chat, int pictures) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Send this photo now?", shadowOf(ask).getMessage().toString());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The picture appears in the row from the local file before the upload finishes.
    ImageView shown = (ImageView) lastRow(chat).findViewById(R.id.attached);
    assertNotNull(shown.getDrawable());
    waitFor("the uploaded picture", () -> chat.messageAdapter.getItem(chat.messageAdapter.getCount() - 1).getDate() != null);
    JSONObject newest = olgasMessages().getJSONObject(0);
    assertTrue(newest.toString(), newest.getJSONObject("attachedFile").getString("@url").startsWith("http"));
    assertEquals(pictures, olgasMessages().length() - 1);
  }

  @Test
  public void photoFromTheGalleryOrTheCameraIsConfirmedAndSent() throws Exception {
    // The camera feature must be present for the photo button to be shown in the menu.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    olgaWritesToMike();
    UserActivity user = openChat();
    ChatFragment chat = chat(user);
    chat.getView().findViewById(R.id.menu_btn).performClick();
    assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.gallery_btn).getVisibility());
    chat.getView().findViewById(R.id.gallery_btn).performClick();
    ShadowActivity.IntentForResult pick = startedForResult(user);
    // The screen is paused and stopped, as when another app covers it, before the result comes
    // back.
    userScreen.pause().stop();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    File picked = picture(new File(user.getCacheDir(), "picked.jpg"));
    returnWith(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    confirmAndCheckSent(user, chat, 1);

    chat.getView().findViewById(R.id.menu_btn).performClick();
    assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.photo_btn).getVisibility());
    chat.getView().findViewById(R.id.photo_btn).performClick();
    ShadowActivity.IntentForResult shot = startedForResult(user);
    userScreen.pause().stop();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
    // The camera writes to the EXTRA_OUTPUT path, so the test puts the file there and returns no
    // data intent.
    picture(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
    returnWith(shot, Activity.RESULT_OK, null);
    confirmAndCheckSent(user, chat, 2);

    // the gift tab opened from the menu has the toolbar and the tabs back
    chat.getView().findViewById(R.id.menu_btn).performClick();
    chat.getView().findViewById(R.id.gift_btn).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(user.currentFragment instanceof GiveGiftFragment);
    assertEquals(View.VISIBLE, user.toolbar.getVisibility());
    assertFalse(user.getSupportFragmentManager().findFragmentById(R.id.user_navigation_fragment).isHidden());
  }

  @Test
  public void pendingPromoShowsTheTariffInsteadOfSending() throws Exception {
    olgaWritesToMike(() -> server.setService(mike, "admobTariff", 1000L)); // ran out long ago
    UserActivity user = openChat();
    ChatFragment chat = chat(user);
    int sends = server.hits("/app/rest/contacts/sendMessage");
    send(chat, "Hello");
    // The tariff dialog opens instead of sending. The typed text stays in the input, no row is
    // added and no send request reaches the server.
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.container));
    assertEquals("Hello", chat.messageInput.getText().toString());
    assertEquals(1, chat.messageAdapter.getCount());
    assertEquals(sends, server.hits("/app/rest/contacts/sendMessage"));
  }
}
