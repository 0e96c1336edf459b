/*
 * Drives the points and payment screens against the test server: each test signs up a fresh male
 * user, opens a payment method or a paid service, taps through its rows and dialogs, and checks
 * the result in toasts, alerts, the session balance and the server's request log. Purchases
 * through Google Play fail with a billing-not-supported toast, while the phone, SMS and WebMoney
 * methods send a request whose reply is shown in an alert. Some tests hold AsyncTask work on a
 * list to check how a screen behaves before its data has loaded, then release it. The static
 * counter keeps each test's e-mail addresses distinct on the shared server.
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
import android.app.Instrumentation;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.talbevan.meet4u.server.Profile;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Points: the payment methods, Google Play through the billing stand-in, payment requests, paid services, the promo. */
public class PaymentsTest extends AppTestCase {
  /**
   * Bumped by newUser and by the promo test, so e-mail addresses built from it never repeat within
   * the run.
   */
  private static int run;

  private static FlirtsActivity newUser(String tag) throws Exception {
    String email = tag + (++run) + "@x.org";
    signUp(email, "secret1", "Boris", true);
    return logIn(email, "secret1");
  }

  /**
   * Opens the list of payment methods from the main screen's money button.
   */
  private static MoneyUSSRActivity methods(FlirtsActivity main) {
    main.findViewById(R.id.money_btn).performClick();
    return next(main, MoneyUSSRActivity.class);
  }

  /** The screen was covered by another one and is shown again (its menu takes clicks again when it stops). */
  private static void coveredAndBack(Activity a) {
    // Lifecycle callbacks are called directly through the instrumentation, without starting
    // another activity.
    Instrumentation i = InstrumentationRegistry.getInstrumentation();
    i.callActivityOnPause(a);
    i.callActivityOnStop(a);
    i.callActivityOnRestart(a);
    i.callActivityOnStart(a);
    i.callActivityOnResume(a);
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  private static AlertDialog alert() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Waits for a new alert (the server's reply shown in a dialog). */
  private static void awaitAlert(String what, Dialog before) throws Exception {
    // The new dialog must differ from the one shown before and be an AlertDialog, so the
    // still-open input dialog or an older alert never ends the wait.
    waitFor(what, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
  }

  /** Presses a button of the latest alert (its click is handed on through the main looper). */
  private static void press(int which) {
    alert().getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String message(Dialog dialog) {
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  private static boolean logged(String entry) {
    // Matches by substring, so the entry only has to appear somewhere in a log line.
    for (String line : server.log()) {
      if (line.contains(entry)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void googlePlayIsUnpaidAndOwnPurchaseIsSavedAndReported() throws Exception {
    FlirtsActivity main = newUser("gp");
    MoneyUSSRActivity methods = methods(main);
    screenshot(methods, "pay_methods");
    // A new account starts with 100 points.
    assertEquals(methods.getString(R.string.account_format, 100), text(methods.getWindow().getDecorView(), R.id.account));
    // Without the telephony feature the SMS method is hidden; the SMS test turns the feature on.
    assertEquals(View.GONE, methods.findViewById(R.id.sms_btn).getVisibility());
    assertEquals(View.VISIBLE, methods.findViewById(R.id.qiwi_btn).getVisibility());
    methods.findViewById(R.id.google_checkout_btn).performClick();
    MoneyActivity money = next(methods, MoneyActivity.class);
    screenshot(money, "pay_google");
    ViewGroup content = (ViewGroup) money.findViewById(R.id.content);
    // The first of the four rows is the more-info row; the price rows follow it.
    assertEquals(4, content.getChildCount());
    assertEquals(money.getString(R.string.more_info), text(content.getChildAt(0), R.id.price));
    assertEquals("$0.99", text(content.getChildAt(1), R.id.price));
    content.getChildAt(1).findViewById(R.id.price).performClick();
    // Billing is not available here, so a tap on a price only shows a toast and records no order.
    assertEquals(money.getString(R.string.billing_not_supported), ShadowToast.getTextOfLatestToast());
    assertTrue(app().getOrders().isEmpty());

    long me = app().getUserSession().getProfile().getProfileId();
    // The developer payload carries the user's id as a JSON string nested inside the purchase
    // JSON.
    String json = new JSONObject().put("orderId", "GPA.42").put("productId", "points.100").put("purchaseToken", "tok42")
        .put("developerPayload", new JSONObject().put("userId", me).toString()).toString();
    // The purchase is handed to the screen's purchase helper directly; it must be kept as an order
    // and reported to the server as pending.
    money.purchaseHelper.login(new com.a.a.a.a.j(0, "OK"), new com.a.a.a.a.l("inapp", json));
    assertEquals("GPA.42", app().getOrders().get(0).getOrderId());
    waitFor("the purchase report", () -> logged("android points.100 GPA.42 by user " + me + ": pending"));
    // After idling, the order is still single and the screen shows the balance of 100 points.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, app().getOrders().size());
    assertEquals(money.getString(R.string.points, 100), text(money.getWindow().getDecorView(), R.id.money));

    Profile friend = new Profile();
    // A profile that holds only the other user's id is enough to open the prices for buying for
    // someone else.
    friend.parse(new JSONObject().put("@userId", seedUser("friend" + run + "@x.org", "Fiona", false, false)));
    MoneyActivity.start(money, friend);
    MoneyActivity gift = next(money, MoneyActivity.class);
    ViewGroup giftRows = (ViewGroup) gift.findViewById(R.id.content);
    // The screen for another user has three rows, without the more-info row, so its first row is
    // already the $0.99 price.
    waitFor("the prices for another user", () -> giftRows.getChildCount() == 3);
    assertEquals("$0.99", text(giftRows.getChildAt(0), R.id.price));
  }

  @Test
  public void qiwiAndMobileCommerceCheckThePhoneAndShowTheRequest() throws Exception {
    MoneyUSSRActivity methods = methods(newUser("qiwi"));
    methods.findViewById(R.id.qiwi_btn).performClick();
    MoneyQiwiActivity qiwi = next(methods, MoneyQiwiActivity.class);
    ViewGroup content = (ViewGroup) qiwi.findViewById(R.id.content);
    // Two price rows; the second is tapped.
    waitFor("the Qiwi prices", () -> content.getChildCount() == 2);
    content.getChildAt(1).findViewById(R.id.money).performClick();
    Dialog input = ShadowDialog.getLatestDialog();
    ((EditText) input.findViewById(R.id.number_edit)).setText("+7916123");
    input.findViewById(R.id.yes).performClick();
    // The short number is rejected in the dialog itself; the ten-digit number without the prefix
    // is accepted next.
    assertEquals(qiwi.getString(R.string.not_valid_phone), text(input.getWindow().getDecorView(), R.id.error));
    ((EditText) input.findViewById(R.id.number_edit)).setText("9161234567");
    input.findViewById(R.id.yes).performClick();
    awaitAlert("the Qiwi reply", input);
    // The reply shows the request number, the points and the price in rubles; the message is
    // passed as the assertion text so a failure shows it.
    assertTrue(message(alert()), message(alert()).matches("Payment request #\\d+ for 550 points \\(449 RUB\\) is waiting.*"));
    assertTrue(logged("qiwi qiwi.550 9161234567"));
    // The accepted number is saved by the app for later use.
    assertEquals("9161234567", app().getQiwiNumber());
    press(DialogInterface.BUTTON_POSITIVE);
    // Accepting the reply closes the Qiwi screen.
    assertTrue(qiwi.isFinishing());

    // The methods screen is brought back as if the Qiwi screen had covered it, so its buttons
    // answer again.
    coveredAndBack(methods);
    methods.findViewById(R.id.mc_btn).performClick();
    MoneyMCActivity mc = next(methods, MoneyMCActivity.class);
    ViewGroup mcContent = (ViewGroup) mc.findViewById(R.id.content);
    waitFor("the MC prices", () -> mcContent.getChildCount() == 2);
    mcContent.getChildAt(0).findViewById(R.id.money).performClick();
    Dialog mcInput = ShadowDialog.getLatestDialog();
    ((EditText) mcInput.findViewById(R.id.number_edit)).setText("9031112233");
    mcInput.findViewById(R.id.yes).performClick();
    awaitAlert("the MC reply", mcInput);
    assertTrue(logged("mc mc.100 9031112233"));
    // A mobile-commerce request does not change the balance; it stays at the 100 starting points.
    assertEquals(100, app().getUserSession().getBalance());
  }

  @Test
  public void smsPaymentSendsTheMessageAndReportsIt() throws Exception {
    // Turning on telephony makes the SMS method visible and lets the app send the message.
    shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    MoneyUSSRActivity methods = methods(newUser("sms"));
    methods.findViewById(R.id.sms_btn).performClick();
    MoneySMSActivity sms = next(methods, MoneySMSActivity.class);
    ViewGroup content = (ViewGroup) sms.findViewById(R.id.content);
    waitFor("the SMS prices of the default country", () -> content.getChildCount() == 2);
    // The country picker stays hidden while the default country's prices are shown.
    assertEquals(View.GONE, sms.findViewById(R.id.countries).getVisibility());
    content.getChildAt(0).findViewById(R.id.money).performClick();
    // The confirmation names the short number and the text to be sent.
    assertEquals(sms.getString(R.string.send_sms_format, "7132", "PTS 100"), message(alert()));
    AlertDialog confirm = alert();
    press(DialogInterface.BUTTON_POSITIVE);
    // The text goes out through the system SmsManager, whose shadow keeps the last message sent.
    ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    assertEquals("7132", sent.getDestinationAddress());
    assertEquals("PTS 100", sent.getText());
    // The reply alert is waited for against the confirmation dialog, so the confirmation itself
    // does not count.
    awaitAlert("the SMS reply", confirm);
    assertTrue(message(alert()), message(alert()).startsWith("SMS payment #"));
    assertTrue(logged("sms sms.ru.100 7132 PTS 100"));
  }

  @Test
  public void webMoneyChecksThePurseAndShowsItsOptions() throws Exception {
    MoneyUSSRActivity methods = methods(newUser("wm"));
    methods.findViewById(R.id.webmoney_btn).performClick();
    // the purse types are held back: a valid purse tapped before they are in leads nowhere yet
    List<Runnable> held = new ArrayList<Runnable>();
    // Held before the WebMoney screen starts, so its purse types cannot load yet.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    MoneyWMActivity wm = next(methods, MoneyWMActivity.class);
    EditText purse = (EditText) wm.findViewById(R.id.purse);
    purse.setText("Z123456789012");
    wm.findViewById(R.id.next_btn).performClick();
    // A valid purse tapped before the types load starts no screen.
    assertNull(shadowOf(wm).peekNextStartedActivity());
    ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
    // The screen's loaded flag turns true once the released task has brought the purse types in.
    waitFor("the purses", () -> wm.loaded);
    purse.setText("R12345");
    wm.findViewById(R.id.next_btn).performClick();
    // A purse of the wrong form shows the error and starts nothing.
    assertEquals(View.VISIBLE, wm.findViewById(R.id.error).getVisibility());
    assertTrue(shadowOf(wm).peekNextStartedActivity() == null);
    purse.setText("Z123456789012");
    wm.findViewById(R.id.next_btn).performClick();
    MoneyWMChooseActivity choose = next(wm, MoneyWMChooseActivity.class);
    ViewGroup content = (ViewGroup) choose.findViewById(R.id.content);
    assertEquals(1, content.getChildCount());
    // The one option for a Z purse is priced in WMZ.
    assertEquals("1.99 WMZ", text(content.getChildAt(0), R.id.money));
    Dialog before = ShadowDialog.getLatestDialog();
    content.getChildAt(0).findViewById(R.id.money).performClick();
    awaitAlert("the WebMoney reply", before);
    assertTrue(message(alert()).startsWith("Payment request #"));
    assertTrue(logged("webmoney wm.z.100 Z123456789012"));
  }

  @Test
  public void lookAtMeBidIsChargedAndTooDearOneOffersMorePoints() throws Exception {
    FlirtsActivity main = newUser("bid");
    // no woman has bid: the look-at-me screen shows its empty text and no rows
    main.findViewById(R.id.look_at_me).performClick();
    LookAtMeActivity lookAtMe = next(main, LookAtMeActivity.class);
    ListView ranking = (ListView) lookAtMe.findViewById(R.id.list);
    // The layout is requested on every poll so the list's empty text row is bound and can be
    // found.
    waitFor("the empty ranking", () -> {
      ranking.requestLayout();
      TextView empty = ranking.findViewById(R.id.text);
      return empty != null && lookAtMe.getString(R.string.no_results).equals(empty.getText().toString());
    });
    // The list wraps its data in a header adapter; the wrapped adapter with no rows shows that the
    // empty text is not a ranking row.
    assertEquals(0, ((HeaderViewListAdapter) ranking.getAdapter()).getWrappedAdapter().getCount());

    main.findViewById(R.id.bet_btn).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The services dialog is a DialogFragment tagged "payments", shown after the looper is idled.
    Dialog services = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("payments")).getDialog();
    ListView list = (ListView) services.findViewById(R.id.list);
    assertEquals(4, list.getCount());
    // The row is built straight from the adapter with no view to reuse, so its button can be
    // clicked without laying out the list.
    View row = list.getAdapter().getView(2, null, list);
    row.findViewById(R.id.button).performClick();
    assertEquals(main.getString(R.string.buy_service_feature_me), shadowOf(alert()).getTitle().toString());
    press(DialogInterface.BUTTON_POSITIVE);
    // The bid costs 30 points: 100 - 30 = 70, and the profile's bid grows to 30.
    waitFor("the new balance", () -> app().getUserSession().getBalance() == 70);
    assertEquals(30, app().getUserSession().getProfile().getLookAtMeBids());
    // The side menu shows the new balance as well.
    assertEquals(main.getString(R.string.points, 70), text(main.findViewById(R.id.menu_frame), R.id.money));

    main.findViewById(R.id.bet_btn).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    services = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("payments")).getDialog();
    list = (ListView) services.findViewById(R.id.list);
    // The fourth service costs more than the remaining balance.
    list.getAdapter().getView(3, null, list).findViewById(R.id.button).performClick();
    // The message names the price and the balance, 100 and 70 here, and accepting it opens the
    // points screen.
    assertEquals(main.getString(R.string.not_enough_points_message_format, 100, 70), message(alert()));
    press(DialogInterface.BUTTON_POSITIVE);
    next(main, MoneyActivity.class);
  }

  @Test
  public void runOutAdFreeTariffShowsTheTariffBeforeSending() throws Exception {
    long olga = seedUser("olga" + (++run) + "@x.org", "Olga", false, true);
    String email = "promo" + run + "@x.org";
    signUp(email, "secret1", "Pavel", true);
    // The server gives this user a tariff value of 1 before login, so it arrives with the session.
    server.setService(email, "admobTariff", 1);
    FlirtsActivity main = logIn(email, "secret1");
    Profile contact = new Profile();
    contact.parse(new JSONObject().put("@userId", olga).put("name", "Olga"));
    // The chat is opened with a profile holding only the contact's id and name.
    UserActivity.start(main, contact, ProfileAction.CHAT, false);
    UserActivity user = next(main, UserActivity.class);
    shadowOf(Looper.getMainLooper()).idle();
    ((EditText) user.findViewById(R.id.message)).setText("Hello");
    user.findViewById(R.id.send).performClick();
    // Sending the message opens the tariff dialog instead of sending it.
    Dialog tariff = ShadowDialog.getLatestDialog();
    ViewGroup rows = (ViewGroup) tariff.findViewById(R.id.container);
    assertEquals(1, rows.getChildCount());
    assertEquals(user.getString(R.string.subscr_cost_format, "$2.99"), text(rows.getChildAt(0), R.id.price));
    rows.getChildAt(0).findViewById(R.id.button).performClick();
    // Buying the tariff fails here with the billing toast; the dialog closes, the typed text stays
    // and no message reaches the server.
    assertEquals(user.getString(R.string.billing_not_supported), ShadowToast.getTextOfLatestToast());
    assertFalse(tariff.isShowing());
    assertEquals("Hello", text(user.getWindow().getDecorView(), R.id.message));
    assertEquals(0, server.hits("/app/rest/contacts/sendMessage"));
  }
}
