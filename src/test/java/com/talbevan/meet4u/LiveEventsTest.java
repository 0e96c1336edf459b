/*
 * Tests how the app reacts to events that reach it through the long poll while a user is logged
 * in, and to push, install and lost-connection cases. The events covered are message, gift and
 * favourite popups, server dialogs, read marks, maintenance and account removal. Most tests log a
 * fresh user in with loggedIn, then make a seeded user act through asUser or inject an event with
 * server.event, and wait for the screen to change. The popup helpers always read the newest popup
 * window Robolectric recorded. The push tests start the app's push service by hand through
 * runStartedService, and the @After hook logs out so no poll outlives its test.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.talbevan.meet4u.server.Profile;
import java.net.URI;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import server.MeetServer;

/** Live events of the long poll, the busy and no-internet dialogs, push and install tracking (issue 16). */
public class LiveEventsTest extends AppTestCase {

  /**
   * Logs the app out as LogRegActivity's logout does, so this test's long poll ends here instead of handing its events
   * to the next test's app (MeetApp.getInstance() is the newest app).
   */
  /** Logs out as LogRegActivity does, so this test's long poll hands no events to the next test's app. */
  @After
  public void logOut() throws Exception {
    // Only a logged-in session has a poll to end, so tests that never log in, such as the referrer
    // and registration tests, skip the logout.
    if (app().getUserSession().getProfile() != null) {
      // Taking the count first lets the wait below tell this logout's request apart from any
      // earlier one in the same server's history.
      int before = server.hits("/app/rest/users/logout");
      // Launching LogRegActivity with the logout extra runs the app's own logout path rather than
      // clearing the session directly.
      Robolectric.buildActivity(LogRegActivity.class, new Intent(app(), LogRegActivity.class).putExtra("logout", true))
          .setup();
      waitFor("the logout", () -> server.hits("/app/rest/users/logout") > before);
    }
  }

  /** Signs up name@ev.test (password "secret1", so asUser works for this user too) and logs in on the main screen. */
  private static FlirtsActivity loggedIn(String name) throws Exception {
    signUp(name + "@ev.test", "secret1", name, false);
    FlirtsActivity flirts = logIn(name + "@ev.test", "secret1");
    // Returning only after the server has seen a poll means events the test triggers afterwards
    // already have a poll open to reach the app.
    waitFor("the long poll", () -> server.hits("/app/poll") > 0);
    return flirts;
  }

  private static long myId() {
    // The logged-in user's id is the target of the messages, favourites and gifts the other seeded
    // users send, and it appears in server log lines for confirmations.
    return app().getUserSession().getProfile().getProfileId();
  }

  private static PopupWindow popup() {
    // Only the most recent popup window is returned, so after a second event this gives the newer
    // one; it is null until any popup has been shown.
    return shadowOf(app()).getLatestPopupWindow();
  }

  private static String popupText() {
    return ((TextView) popup().getContentView().findViewById(R.id.message)).getText().toString();
  }

  @Test
  public void newMessagePopsUpAndItsTapOpensTheChat() throws Exception {
    seedUser("bob@ev.test", "Bob", true, true);
    FlirtsActivity flirts = loggedIn("ann");
    // Another user sends a message through REST, so the app learns of it only from its poll.
    asUser("bob@ev.test", "/app/rest/contacts/sendMessage", "contactId", "" + myId(), "message", "Hello Ann");
    waitFor("the message popup", () -> popup() != null);
    assertEquals("Hello Ann", popupText());
    TextView unread = flirts.findViewById(R.id.unread_msgs);
    // The unread badge shows exactly one, the message just sent, and is made visible.
    assertEquals("1", unread.getText().toString());
    assertEquals(View.VISIBLE, unread.getVisibility());
    // a gift pops up its chat message and no empty notice
    asUser("bob@ev.test", "/app/rest/money/orderGift", "userId", "" + myId(), "giftId", "1");
    // Waiting on a text change instead of popup() != null is needed, because the message popup
    // already satisfies that check.
    waitFor("the gift's popup", () -> !"Hello Ann".equals(popupText()));
    assertEquals("Rose", popupText());
    // Tapping the popup's content opens the sender's user screen with the chat fragment, as the
    // asserts below check.
    popup().getContentView().performClick();
    UserActivity chat = next(flirts, UserActivity.class);
    assertEquals("Bob", chat.user.getUserName());
    assertTrue(chat.currentFragment instanceof ChatFragment);
  }

  @Test
  public void favouriteBuzzAndCountersReachTheMenu() throws Exception {
    seedUser("carl@ev.test", "Carl", true, false);
    FlirtsActivity flirts = loggedIn("cleo");
    asUser("carl@ev.test", "/app/rest/favourites/add", "userId", "" + myId());
    waitFor("the notification popup", () -> popup() != null);
    assertEquals("Carl", popupText());
    // The same favourite event also raises the followers counter on the main screen, which updates
    // on its own schedule, hence the wait.
    waitFor("the followers count", () -> "1".equals(((TextView) flirts.findViewById(R.id.num_followers)).getText().toString()));
    // Reading the count first makes the wait expect exactly one more, whatever count earlier
    // events left.
    int buzzes = app().getUserSession().getNotificationCount();
    // A status change by a user who has just made this user a favourite is expected to add one
    // buzz.
    asUser("carl@ev.test", "/app/rest/users/saveProfile", "statusText", "Out tonight");
    TextView buzz = flirts.findViewById(R.id.unread_buzzs);
    waitFor("the buzz count", () -> app().getUserSession().getNotificationCount() == buzzes + 1);
    assertEquals(View.VISIBLE, buzz.getVisibility());
  }

  @Test
  public void serverPopupConfirmsAndOpensItsUser() throws Exception {
    long danId = seedUser("dan@ev.test", "Dan", true, true);
    FlirtsActivity flirts = loggedIn("dora");
    // The dialog event carries its text, both button labels and the user to show; the test checks
    // the message and the negative label, then presses the positive button.
    server.event("dora@ev.test", "dialog", "@text", "Dan wants to meet you", "@okLabel", "Show", "@cancelLabel", "Later",
        "@userLogin", "dan@ev.test", "user", "dan@ev.test");
    waitFor("the popup dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Dan wants to meet you", shadowOf(dialog).getMessage().toString());
    assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Pressing the positive button sends a confirmation that the server logs with the confirming
    // user's id and the event's id, here the user login.
    waitFor("the confirmation", () -> server.log().contains("dialog confirmed by " + myId() + " id=dan@ev.test"));
    // After confirming, the app opens the gallery and keeps the named user's profile in the
    // session state, which is what the next assert reads.
    next(flirts, UsersGalleryActivity.class);
    assertEquals("Dan", app().getSessionState().getProfileById(danId).getUserName());
    // a notice about a contact shows the contact
    server.event("dora@ev.test", "popupNotification", "@contactId", "" + danId);
    waitFor("the notice popup", () -> popup() != null);
    assertEquals("Dan", popupText());
  }

  @Test
  public void chatReadMarksTheSentMessageRead() throws Exception {
    seedUser("ed@ev.test", "Ed", true, true);
    FlirtsActivity flirts = loggedIn("emil");
    // The search results must be in before the loop looks for Ed; the loop keeps the last match,
    // and ed stays null if none is found.
    waitFor("the search results", () -> !flirts.users.isEmpty());
    Profile ed = null;
    for (Profile p : flirts.users) {
      ed = "Ed".equals(p.getUserName()) ? p : ed;
    }
    UserActivity.start(flirts, ed, ProfileAction.CHAT, false);
    UserActivity chat = next(flirts, UserActivity.class);
    ChatFragment fragment = (ChatFragment) chat.currentFragment;
    // The chat fragment's adapter is created only once the chat has loaded, and the send button is
    // used only after that.
    waitFor("the chat", () -> fragment.messageAdapter != null);
    ((EditText) chat.findViewById(R.id.message)).setText("Hi Ed");
    chat.findViewById(R.id.send).performClick();
    // Both conditions are needed: exactly one send reached the server, and the adapter lists that
    // one message.
    waitFor("the sent message", () -> server.hits("/app/rest/contacts/sendMessage") == 1
        && fragment.messageAdapter.getCount() == 1);
    // A freshly sent message stays unread until the recipient reads the chat.
    assertFalse(fragment.messageAdapter.getItem(0).isRead());
    // The recipient reading the chat through REST makes the server send an event that marks the
    // message read in the open adapter.
    asUser("ed@ev.test", "/app/rest/contacts/onReadChat", "contactId", "" + myId());
    waitFor("the read mark", () -> fragment.messageAdapter.getItem(0).isRead());
  }

  @Test
  public void maintenanceOpensItsScreen() throws Exception {
    FlirtsActivity flirts = loggedIn("finn");
    // The try and finally turn maintenance back off, so later tests on the same server are not
    // sent to the maintenance screen.
    server.setUnderMaintenance(true);
    try {
      // peekNextStartedActivity leaves the intent in place so getNextStartedActivity can take it
      // for the assertion.
      waitFor("the maintenance screen", () -> shadowOf(flirts).peekNextStartedActivity() != null);
      assertEquals(MaintenanceActivity.class.getName(),
          shadowOf(flirts).getNextStartedActivity().getComponent().getClassName());
    } finally {
      server.setUnderMaintenance(false);
    }
  }

  @Test
  public void removedAccountIsThrownOutToTheEntryScreen() throws Exception {
    FlirtsActivity flirts = loggedIn("gina");
    // The account is removed through REST, not in the app, so the app learns of it only through
    // its poll.
    asUser("gina@ev.test", "/app/rest/users/removeAccount");
    waitFor("the entry screen", () -> shadowOf(flirts).peekNextStartedActivity() != null);
    assertEquals(LogRegActivity.class.getName(), shadowOf(flirts).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void eventsWithNoScreenWaitForTheNextOne() throws Exception {
    seedUser("hal@ev.test", "Hal", true, false);
    FlirtsActivity flirts = loggedIn("hana");
    // Pausing the main screen leaves the app with no screen on show while the message arrives.
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(flirts);
    // Counting polls first lets the wait prove the message was fetched while the screen was
    // paused.
    int polls = server.hits("/app/poll");
    asUser("hal@ev.test", "/app/rest/contacts/sendMessage", "contactId", "" + myId(), "message", "Still there?");
    waitFor("the message to be polled", () -> server.hits("/app/poll") > polls);
    // No popup is shown while paused; the event is held instead of being dropped.
    assertNull(popup());
    // Resuming the screen delivers the held event as a popup.
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(flirts);
    waitFor("the queued message", () -> popup() != null);
    assertEquals("Still there?", popupText());
  }

  @Test
  public void pushInTheBackgroundNotifiesAndOpensTheSectionAfterLogin() throws Exception {
    FlirtsActivity flirts = loggedIn("ida");
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(flirts);
    // The broadcast imitates a push delivery for this package; userId 42 becomes the
    // notification's id, id n-7 is what gets confirmed, and target contacts picks the section
    // opened later.
    app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
        .putExtra("id", "n-7").putExtra("userId", "42").putExtra("title", "Meet4U").putExtra("text", "New message from Jo")
        .putExtra("target", "contacts"));
    // The receiver hands the push to a service, which this helper runs by hand.
    runStartedService();
    NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification is looked up by the id taken from the push's userId extra.
    waitFor("the notification", () -> shadowOf(nm).getNotification(42) != null);
    Notification n = shadowOf(nm).getNotification(42);
    assertEquals("New message from Jo", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // Showing the push also confirms its id to the server for the logged-in user.
    waitFor("the confirmation", () -> server.log().contains("notification confirmed by " + myId() + " id=n-7"));

    // The notification's content intent starts LogoActivity, so tapping it goes through the app's
    // start screen.
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(LogoActivity.class.getName(), open.getComponent().getClassName());
    LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, open).setup().visible().get();
    // After logging in from LogoActivity, the push's target sends the main screen straight on to
    // ChatsListActivity.
    FlirtsActivity main = mainScreen(logo);
    Intent section = shadowOf(main).getNextStartedActivity();
    assertEquals(ChatsListActivity.class.getName(), section.getComponent().getClassName());
  }

  @Test
  public void pushRegistrationIsSentOnceAndMarksTheInstall() throws Exception {
    // A package with this name is installed before registerGcm, which then starts the registration
    // service intent checked below.
    PackageInfo gsf = new PackageInfo();
    gsf.packageName = "com.google.android.gsf";
    shadowOf(app().getPackageManager()).installPackage(gsf);
    // The app is not marked installed until a registration id has been reported.
    assertFalse(app().isInstalled());
    app().registerGcm();
    Intent register = shadowOf(app()).getNextStartedService();
    assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
    // the push service answers with the registration id
    app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app().getPackageName())
        .putExtra("registration_id", "reg-1"));
    // The registration broadcast is likewise handed to a service that must be run by hand.
    runStartedService();
    waitFor("the install flag", () -> app().isInstalled());
    // The install report is the last line in the server log once the install flag is set.
    String sent = server.log().get(server.log().size() - 1);
    // Passing the line as the message shows what was actually sent if the check fails.
    assertTrue(sent, sent.startsWith("push install id=reg-1 ") && sent.contains(" gcm=true appPackage=com.talbevan.meet4u "));
  }

  @Test
  public void installReferrerIsSavedAndSent() throws Exception {
    // With no user logged in, the referrer broadcast alone triggers one install report.
    app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friends"));
    // Waiting for exactly one hit checks the report is not sent twice.
    waitFor("the install report", () -> server.hits("/app/rest/pushid/installAndroid") == 1);
    assertEquals("utm_source=friends", app().getMarketReferrer());
    String sent = server.log().get(server.log().size() - 1);
    assertTrue(sent, sent.startsWith("push install imei=") && sent.contains(" partner=utm_source=friends appLocale=")
        && sent.contains(" appPackage=com.talbevan.meet4u userAgent="));
  }

  @Test
  public void lostConnectionShowsTheBusyDialogThenTheWarning() throws Exception {
    FlirtsActivity flirts = loggedIn("kai");
    ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network means the app sees no connection.
    shadowOf(cm).setActiveNetworkInfo(null);
    // The port is kept so the server can be restarted at the same address the app uses.
    int port = URI.create(server.baseUrl()).getPort();
    // Stopping the server makes the Guests screen's request fail.
    server.stop();
    try {
      // Opening the Guests screen starts a request, which shows the busy dialog and then the
      // warning when it fails.
      GuestsActivity.start(flirts);
      GuestsActivity guests = next(flirts, GuestsActivity.class);
      waitFor("the warning", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
      Dialog busy = null;
      // The busy dialog is recognised by its cancel view; the loop keeps the last shown dialog
      // that has one.
      for (Dialog d : ShadowDialog.getShownDialogs()) {
        busy = d.findViewById(R.id.cancel) != null ? d : busy;
      }
      assertNotNull("the busy dialog", busy);
      // By the time the warning shows, the busy dialog is closed and its cancel button hidden.
      assertFalse(busy.isShowing());
      assertEquals(View.GONE, busy.findViewById(R.id.cancel).getVisibility());
      assertEquals(guests.getString(R.string.no_internet_warn),
          shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    } finally {
      // Restarting in finally and assigning the field gives later tests a running server on the
      // same port.
      server = MeetServer.start(port);
    }
  }

  /** Runs the service the app started last (Robolectric does not start services by itself). */
  private static void runStartedService() throws Exception {
    // Idling the main looper first lets the receiver's start-service call run, so the service
    // intent is recorded.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    Intent service = shadowOf(app()).getNextStartedService();
    assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
    // The service is created and sent one start command with no flags and start id 1, as the
    // system would.
    Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
  }
}
