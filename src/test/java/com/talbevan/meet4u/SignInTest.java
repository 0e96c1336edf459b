/*
 * Covers the app's start and account flows against the test server: the splash screen's routing,
 * the entry screen, e-mail login, registration, password recovery, log-out, the captcha after
 * failed logins and Facebook sign-in. Tests start activities directly with Robolectric, type into
 * fields and click buttons, then check which activity was started next, the toasts shown, what the
 * app saved and what the server answers. Server state is read through its hit counters, through
 * requests made with the app's own cookie, and, for the captcha, through reflection into its
 * private session store. The active Facebook session is static, so it is cleared after every test.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.facebook.Session;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, sign-in and session jobs: splash routing, entry screen, log in, register, password, log out, captcha. */
public class SignInTest extends AppTestCase {

  /**
   * Session.setActiveSession is static and survives between tests, so it is cleared here.
   */
  @After
  public void signOutOfFacebook() {
    Session.setActiveSession(null);
  }

  private static <T extends Activity> T open(Class<T> type) {
    // Created, started, resumed and made visible, so views can be found and clicked at once.
    return Robolectric.buildActivity(type).setup().visible().get();
  }

  private static void type(Activity a, int id, String text) {
    ((EditText) a.findViewById(id)).setText(text);
  }

  private static void click(Activity a, int id) {
    a.findViewById(id).performClick();
  }

  private static String started(Activity a) {
    // Peeked, not taken, so later calls still see the same intent.
    Intent intent = shadowOf(a).peekNextStartedActivity();
    // The greedy pattern drops everything up to the last dot, e.g. ".FlirtsActivity" becomes
    // "FlirtsActivity"; null means nothing was started yet.
    return intent == null ? null : intent.getComponent().getShortClassName().replaceFirst(".*\\.", "");
  }

  private static void waitForStart(Activity a) throws Exception {
    waitFor("a screen started by " + a.getClass().getSimpleName(), () -> started(a) != null);
  }

  private static void waitForToast(String text) throws Exception {
    waitFor("toast '" + text + "'", () -> text.equals(ShadowToast.getTextOfLatestToast()));
  }

  private static String string(int id) {
    return app().getString(id);
  }

  /** The server's reply to a request made with the app's own session cookie. */
  private static JSONObject withAppCookie(String path) throws Exception {
    // All of the app's cookies are joined into one header value separated by "; ".
    String cookie = String.join("; ", MeetApp.getHttpSession().getCookieStrings());
    // An empty form body is enough for the calls the tests make; the reply is parsed as JSON.
    return new JSONObject(read(post(path, "application/x-www-form-urlencoded", cookie, new byte[0])));
  }

  @Test
  public void splashLogsInWithSavedPasswordAndFinishes() throws Exception {
    signUp("saved@x.org", "secret1", "Sam Saved", true);
    app().setLogin("saved@x.org");
    app().setPassword("secret1");
    LogoActivity logo = open(LogoActivity.class);
    waitForStart(logo);
    // Both targets are accepted, since either may follow a successful login.
    assertTrue(started(logo), started(logo).matches("SelectLocationActivity|FlirtsActivity"));
    assertTrue("splash finished", logo.isFinishing());
    assertEquals("Sam Saved", app().getUserSession().getProfile().getUserName());
  }

  @Test
  public void splashWithStoredFacebookSessionLogsInAutomatically() throws Exception {
    app().setFbLogin(true);
    Session.setActiveSession(new Session("token-from-facebook"));
    LogoActivity logo = open(LogoActivity.class);
    // With a stored Facebook session the splash signs in by itself; this server refuses it, so the
    // app falls back to the entry screen.
    waitForToast("This server cannot verify Facebook sign-in; log in with e-mail");
    assertEquals("LogRegActivity", started(logo));
    assertTrue(logo.isFinishing());
  }

  @Test
  public void splashOfflineOffersNetworkSettingsThenRoutesWhenOnline() throws Exception {
    ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo online = cm.getActiveNetworkInfo();
    // A null active network makes the app see no connection; the original info is kept to restore
    // it.
    shadowOf(cm).setActiveNetworkInfo(null);
    LogoActivity logo = open(LogoActivity.class);
    waitFor("the no-internet dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.no_internet_title), shadowOf(dialog).getTitle().toString());
    // Nothing is started while offline.
    assertNull(started(logo));
    shadowOf(cm).setActiveNetworkInfo(online);
    // Once the network info is back, the splash goes on to the entry screen without a click.
    waitForStart(logo);
    assertEquals("LogRegActivity", started(logo));
  }

  @Test
  public void entryScreenShowsMemberPhotosAndOrdersButtonsBySavedLogin() throws Exception {
    seedUser("ann@x.org", "Ann Photo", false, true);
    seedUser("bob@x.org", "Bob Photo", true, true);
    seedUser("cid@x.org", "Cid Nophoto", true, false);
    ActivityController<LogRegActivity> entryScreen = Robolectric.buildActivity(LogRegActivity.class).setup().visible();
    LogRegActivity entry = entryScreen.get();
    ImageView first = entry.findViewById(R.id.avatar_1);
    // Two of the three seeded users have photos; the first two avatars fill and the third stays
    // invisible.
    waitFor("member photos", () -> first.getDrawable() != null
        && ((ImageView) entry.findViewById(R.id.avatar_2)).getDrawable() != null);
    assertEquals(View.VISIBLE, first.getVisibility());
    assertEquals(View.INVISIBLE, entry.findViewById(R.id.avatar_3).getVisibility());
    screenshot(entry, "signin_entry");
    // With no saved login the main button leads to registration.
    assertEquals(string(R.string.to_registration), ((TextView) entry.findViewById(R.id.main_btn)).getText().toString());
    click(entry, R.id.main_btn);
    // Taken from the queue rather than peeked, so the next check sees only the screen the other
    // button starts.
    assertEquals("RegistrationActivity", shadowOf(entry).getNextStartedActivity().getComponent().getShortClassName()
        .replaceFirst(".*\\.", ""));
    // Back on the entry screen: its other button answers too
    entryScreen.pause().stop().restart().resume();
    click(entry, R.id.secondary_btn);
    assertEquals("LoginActivity", started(entry));

    app().setLogin("ann@x.org");
    LogRegActivity again = open(LogRegActivity.class);
    // With a saved login the main button leads to login instead.
    assertEquals(string(R.string.to_login), ((TextView) again.findViewById(R.id.main_btn)).getText().toString());
    click(again, R.id.main_btn);
    assertEquals("LoginActivity", started(again));
  }

  @Test
  public void loginRejectsEmptyPasswordAndShowsServerError() throws Exception {
    signUp("typo@x.org", "secret1", "Tom Typo", true);
    LoginActivity login = open(LoginActivity.class);
    type(login, R.id.email_edit, "typo@x.org");
    click(login, R.id.authorize_btn);
    // An empty password is caught before any request, with a local toast.
    assertEquals(string(R.string.empty_passw), ShadowToast.getTextOfLatestToast());
    type(login, R.id.passw_edit, "wrong");
    click(login, R.id.authorize_btn);
    // The wrong password reaches the server, whose message is shown; nothing is started and no
    // password is saved.
    waitForToast("Wrong password");
    assertNull(started(login));
    assertNull(app().getPassword());
  }

  @Test
  public void loginStoresSessionAndCredentials() throws Exception {
    signUp("good@x.org", "secret1", "Gus Good", true);
    FlirtsActivity flirts = logIn("good@x.org", "secret1");
    assertEquals("Gus Good", app().getUserSession().getProfile().getUserName());
    assertEquals("good@x.org", app().getLogin());
    assertEquals("secret1", app().getPassword());
    assertFalse(app().isFbLogin());
    // The push registration never reached the server, so the app is not marked installed.
    assertFalse("no push registration reached the server", app().isInstalled());
    waitFor("the cached point prices", () -> app().getUserSession().getPurchaseOptions() != null);
    // The session is written to this file in the app's files directory.
    assertTrue("session stored", new File(app().getFilesDir(), "SESSION_STATE.ser").exists());
    // Code 0 means the server accepts the app's cookie as a live session.
    assertEquals(0, withAppCookie("/app/rest/users/getMyProfile").getInt("code"));
    assertNotNull(flirts);
  }

  @Test
  public void maintenanceScreenReconnectsWithSavedLogin() throws Exception {
    signUp("fix@x.org", "secret1", "Fay Fixed", false);
    app().setLogin("fix@x.org");
    app().setPassword("secret1");
    server.setUnderMaintenance(true);
    // The finally block turns maintenance off even if a check fails, so later tests meet a working
    // server.
    try {
      LoginActivity login = open(LoginActivity.class);
      click(login, R.id.authorize_btn);
      // Logging in with maintenance on leads to the maintenance screen.
      waitForStart(login);
      MaintenanceActivity maintenance = next(login, MaintenanceActivity.class);
      assertEquals(string(R.string.under_maintenance),
          ((TextView) maintenance.findViewById(R.id.message)).getText().toString());
      server.setUnderMaintenance(false);
      // Reconnecting after maintenance ends logs in with the saved e-mail and password.
      click(maintenance, R.id.reconnect);
      waitForStart(maintenance);
      assertTrue(started(maintenance), started(maintenance).matches("SelectLocationActivity|FlirtsActivity"));
      assertEquals("Fay Fixed", app().getUserSession().getProfile().getUserName());
    } finally {
      server.setUnderMaintenance(false);
    }
  }

  @Test
  public void registrationChecksEachField() throws Exception {
    // The registration hit count before the test, to prove no request is sent.
    int sent = server.hits("/app/rest/users/registration");
    RegistrationActivity reg = open(RegistrationActivity.class);
    // Each row gives the field to fill, the text to type and the name of the string expected next;
    // filling the fields in order makes each press report the first field still missing or wrong.
    String[][] steps = {
        {"email_edit", "not-an-email", "not_email"},
        {"email_edit", "new@x.org", "empty_passw"},
        {"passw_edit", "secret1", "not_valid_name"},
        {"name_edit", "Nora New", "not_valid_birthday"},
    };
    for (String[] step : steps) {
      // View ids and string ids are looked up by name from the table.
      type(reg, app().getResources().getIdentifier(step[0], "id", app().getPackageName()), step[1]);
      click(reg, R.id.next_btn);
      // The expected string's name is the assertion message, so a failure names the step.
      assertEquals(step[2], app().getString(app().getResources().getIdentifier(step[2], "string",
          app().getPackageName())), ShadowToast.getTextOfLatestToast());
    }
    pickBirthday(reg, 1995, 6, 14);
    click(reg, R.id.next_btn);
    assertEquals(string(R.string.not_valid_gender), ShadowToast.getTextOfLatestToast());
    // All checks fail locally, so the hit count is unchanged.
    assertEquals(sent, server.hits("/app/rest/users/registration"));
  }

  private static void pickBirthday(RegistrationActivity reg, int year, int month, int day) throws Exception {
    click(reg, R.id.date_edit);
    waitFor("the date picker", () -> reg.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
    BirthDatePickerFragment picker = (BirthDatePickerFragment) reg.getSupportFragmentManager()
        .findFragmentByTag("datePicker");
    DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
    // The date picker counts months from 0, so 6 means July: 1995, 6, 14 shows as 1995-07-14.
    dialog.updateDate(year, month, day);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Waits until the picked date has been written into the field.
    waitFor("the picked birthday", () -> ((TextView) reg.findViewById(R.id.date_edit)).length() > 0);
  }

  @Test
  public void registrationCreatesAccountAndLogsIn() throws Exception {
    RegistrationActivity reg = open(RegistrationActivity.class);
    type(reg, R.id.email_edit, "nora@x.org");
    type(reg, R.id.passw_edit, "secret1");
    type(reg, R.id.name_edit, "Nora New");
    pickBirthday(reg, 1995, 6, 14);
    assertEquals("1995-07-14", ((TextView) reg.findViewById(R.id.date_edit)).getText().toString());
    // The gender is picked last; without it the previous test stopped at the gender message.
    click(reg, R.id.female);
    click(reg, R.id.next_btn);
    waitForStart(reg);
    assertEquals("SelectLocationActivity", started(reg));
    assertEquals("nora@x.org", app().getLogin());
    // The stored profile read with the app's cookie holds the typed name and the birthday.
    JSONObject me = withAppCookie("/app/rest/users/getMyProfile").getJSONObject("user");
    assertEquals("Nora New", me.getString("@name"));
    assertEquals("1995-07-14", me.getString("@birthday"));
    String login = new JSONObject().put("user", new JSONObject().put("login", "nora@x.org").put("password", "secret1"))
        .toString();
    // The same credentials work for a fresh login with no cookie, code 0 meaning success.
    assertEquals(0, new JSONObject(read(post("/app/rest/users/login", "application/json", null,
        login.getBytes(StandardCharsets.UTF_8)))).getInt("code"));
  }

  @Test
  public void forgottenPasswordIsRequestedFromServer() throws Exception {
    signUp("lost@x.org", "secret1", "Lou Lost", true);
    LoginActivity login = open(LoginActivity.class);
    click(login, R.id.forgot_passw_btn);
    RestorePasswordActivity restore = next(login, RestorePasswordActivity.class);
    type(restore, R.id.email_edit, "nobody@x.org");
    click(restore, R.id.send_btn);
    // An unknown address gets the server's message and the screen stays open.
    waitForToast("No user with this e-mail");
    assertFalse(restore.isFinishing());
    type(restore, R.id.email_edit, "lost@x.org");
    click(restore, R.id.send_btn);
    waitForToast(string(R.string.restore_password_sent));
    // A known address gets the sent message and the screen closes.
    assertTrue(restore.isFinishing());
  }

  @Test
  public void logOutFromProfileMenuAndMainScreen() throws Exception {
    signUp("bye@x.org", "secret1", "Bea Bye", false);
    int logouts = server.hits("/app/rest/users/logout");
    FlirtsActivity flirts = logIn("bye@x.org", "secret1");
    ProfileActivity profile = open(ProfileActivity.class);
    shadowOf(profile).clickMenuItem(R.id.logoff);
    Intent fromMenu = shadowOf(profile).getNextStartedActivity();
    assertEquals(LogRegActivity.class.getName(), fromMenu.getComponent().getClassName());
    // The menu's log-out opens the entry screen with a logout flag set.
    assertTrue(fromMenu.getBooleanExtra("logout", false));

    // Back on the main screen asks whether to log out.
    flirts.onBackPressed();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.logout_dialog_title), shadowOf(dialog).getTitle().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The cookie is taken before log-out completes, to show afterwards that the server no longer
    // accepts it.
    String cookie = String.join("; ", MeetApp.getHttpSession().getCookieStrings());
    waitForStart(flirts);
    LogRegActivity entry = next(flirts, LogRegActivity.class);
    waitFor("the logout request", () -> server.hits("/app/rest/users/logout") == logouts + 1);
    // Code 2 from the server for the old cookie shows the session ended there.
    assertEquals(2, new JSONObject(read(post("/app/rest/users/getMyProfile", "application/x-www-form-urlencoded",
        cookie, new byte[0]))).getInt("code"));
    assertNull(app().getUserSession().getProfile());
    // The saved session file is removed as well.
    assertFalse(new File(app().getFilesDir(), "SESSION_STATE.ser").exists());
    assertNotNull(entry);
    // the next start does not log in by itself; the e-mail stays for the login screen
    assertEquals("bye@x.org", app().getLogin());
    LogoActivity logo = open(LogoActivity.class);
    waitForStart(logo);
    assertEquals("LogRegActivity", started(logo));
  }

  /** The answer the server expects for the captcha it showed last. */
  private static String captchaAnswer() throws Exception {
    // The server's store field is private, so it and its sessions map are read through reflection.
    Field storeField = server.getClass().getDeclaredField("store");
    storeField.setAccessible(true);
    Object store = storeField.get(server);
    Field sessions = store.getClass().getDeclaredField("sessions");
    sessions.setAccessible(true);
    // The map is walked while holding the store's lock.
    synchronized (store) {
      for (Object session : ((Map<?, ?>) sessions.get(store)).values()) {
        Field answer = session.getClass().getDeclaredField("captchaAnswer");
        answer.setAccessible(true);
        // The first session with an answer set is taken; null when no captcha has been shown.
        if (answer.get(session) != null) {
          return (String) answer.get(session);
        }
      }
    }
    return null;
  }

  @Test
  public void captchaAfterRepeatedFailedLogins() throws Exception {
    signUp("bot@x.org", "secret1", "Bo Bot", true);
    LoginActivity login = open(LoginActivity.class);
    type(login, R.id.email_edit, "bot@x.org");
    type(login, R.id.passw_edit, "guess");
    // Three wrong passwords each get the server's message; the toast is reset so each wait needs a
    // new toast with the same text.
    for (int i = 0; i < 3; i++) {
      ShadowToast.reset();
      click(login, R.id.authorize_btn);
      waitForToast("Wrong password");
    }
    // The fourth try opens the captcha screen instead.
    click(login, R.id.authorize_btn);
    waitForStart(login);
    Captcha captcha = next(login, Captcha.class);
    ImageView image = captcha.findViewById(R.id.captcha);
    waitFor("the captcha image", () -> image.getDrawable() != null);
    Drawable firstImage = image.getDrawable();
    String firstAnswer = captchaAnswer();

    // A wrong answer brings a new image, with a new answer, and keeps the screen open.
    type(captcha, R.id.text, "x" + firstAnswer);
    click(captcha, R.id.send_btn);
    waitFor("a new captcha image", () -> image.getDrawable() != null && image.getDrawable() != firstImage);
    assertFalse(captcha.isFinishing());

    // The answer is read again because the image changed.
    type(captcha, R.id.text, captchaAnswer());
    click(captcha, R.id.send_btn);
    waitFor("the captcha screen to close", captcha::isFinishing);

    // After the captcha the right password logs in.
    type(login, R.id.passw_edit, "secret1");
    click(login, R.id.authorize_btn);
    waitForStart(login);
    assertTrue(started(login), started(login).matches("SelectLocationActivity|FlirtsActivity"));
  }

  @Test
  public void facebookLoginGoesThroughStandInAndSignsInItsAccountOnly() throws Exception {
    int sent = server.hits("/app/rest/users/loginWithFacebook");
    LogRegActivity entry = open(LogRegActivity.class);
    click(entry, R.id.fb_login_btn);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // Without a Facebook session the button sends nothing.
    assertEquals("not signed in: nothing sent", sent, server.hits("/app/rest/users/loginWithFacebook"));

    Session.setActiveSession(new Session("token-of-fay"));
    LogRegActivity again = open(LogRegActivity.class);
    click(again, R.id.fb_login_btn);
    // An unknown token is sent once and refused; nothing is started.
    waitForToast("This server cannot verify Facebook sign-in; log in with e-mail");
    assertEquals(sent + 1, server.hits("/app/rest/users/loginWithFacebook"));
    assertNull(started(again));

    signUp("fay@x.org", "secret1", "Fay Book", false);
    // The token is linked to this account on the server, so the next sign-in succeeds.
    server.setFacebookAccount("token-of-fay", "fay@x.org");
    LogRegActivity known = open(LogRegActivity.class);
    click(known, R.id.fb_login_btn);
    mainScreen(known);
    assertEquals("Fay Book", app().getUserSession().getProfile().getUserName());
    assertTrue(app().isFbLogin());
    // the next start signs in again through Facebook
    LogoActivity logo = open(LogoActivity.class);
    waitForStart(logo);
    assertTrue(started(logo), started(logo).matches("SelectLocationActivity|FlirtsActivity"));
    // Three requests in all: the refused one, the successful one and the splash's automatic one.
    assertEquals(sent + 3, server.hits("/app/rest/users/loginWithFacebook"));
  }
}
