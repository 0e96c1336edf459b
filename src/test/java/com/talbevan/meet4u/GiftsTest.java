/*
 * Robolectric tests of giving and viewing gifts. pickGift drives the shared part: it opens the
 * user screen on the give-gift tab for a Profile that profile builds, checks the catalogue, then
 * taps a gift and confirms. The tests then check the balance, the popup or the not-enough-points
 * alert, and count the receiver's gifts on the server with giftsOf. run keeps each test's
 * addresses new.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.talbevan.meet4u.server.Profile;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Gifts: giving one from the user screen's gift tab (points checked), viewing someone's gifts. */
public class GiftsTest extends AppTestCase {
  private static int run;

  private static String email(String tag) {
    return tag + run + "@x.org";
  }

  private static AlertDialog alert() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static Profile profile(long id, String name) throws Exception {
    Profile p = new Profile();
    // Built locally from JSON holding only the id, the name and gender 0.
    p.parse(new JSONObject().put("@userId", id).put("@name", name).put("@gender", 0));
    return p;
  }

  /** Opens the gift tab of that user's screen and taps the catalogue's gift at that position. */
  private static UserActivity pickGift(FlirtsActivity main, Profile to, int position) throws Exception {
    UserActivity.start(main, to, ProfileAction.GIVE_GIFT, false);
    UserActivity user = next(main, UserActivity.class);
    GiveGiftFragment gifts = (GiveGiftFragment) user.currentFragment;
    waitFor("the catalogue", () -> gifts.adapter != null && gifts.adapter.getCount() > 0);
    screenshot(user, "give_gift");
    ListView grid = (ListView) gifts.getView().findViewById(R.id.grid);
    // Catalogue rows hold three gifts each, so row 2, child 2 is position 8, which must show as
    // free.
    View free = ((ViewGroup) gifts.adapter.getView(2, null, grid)).getChildAt(2);
    assertEquals(user.getString(R.string.free_gift), ((TextView) free.findViewById(R.id.price)).getText().toString());
    ((ViewGroup) gifts.adapter.getView(position / 3, null, grid)).getChildAt(position % 3).performClick();
    // The pick asks for a confirmation that names the receiver; confirming and running the looper
    // lets the order go out.
    assertEquals(user.getString(R.string.give_gift_question, to.getUserName()), shadowOf(alert()).getMessage().toString());
    alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return user;
  }

  private static int giftsOf(String who, long id) throws Exception {
    // The receiver's gift total, asked as the user who.
    return asUser(who, "/app/rest/gifts/getUserGifts", "userId", "" + id).getJSONObject("userGifts").getInt("@total");
  }

  @Test
  public void giftIsPaidFromTheBalanceAndRecordedOnTheReceiver() throws Exception {
    run++;
    long anna = seedUser(email("anna"), "Anna", false, 1);
    signUp(email("give"), "secret1", "Max", true);
    FlirtsActivity main = logIn(email("give"), "secret1");
    UserActivity user = pickGift(main, profile(anna, "Anna"), 1);
    // Gift 1 costs 10, so the balance falls from 100 to 90, and the popup says it went to Anna.
    waitFor("the new balance", () -> app().getUserSession().getBalance() == 90);
    shadowOf(Looper.getMainLooper()).idle();
    PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
    assertEquals(user.getString(R.string.gift_sent_format, "Anna"),
        ((TextView) popup.getContentView().findViewById(R.id.message)).getText().toString());
    assertEquals(1, giftsOf(email("anna"), anna));
  }

  @Test
  public void giftDearerThanTheBalanceOffersPointsAndSendsNothing() throws Exception {
    run++;
    long anna = seedUser(email("anna"), "Anna", false, 1);
    seedUser(email("poor"), "Max", true, false);
    // This order leaves Max with 0 points, as the alert's second number shows; gift 0 costs 5.
    asUser(email("poor"), "/app/rest/money/order", "id", "7");
    FlirtsActivity main = logIn(email("poor"), "secret1");
    pickGift(main, profile(anna, "Anna"), 0);
    assertEquals(main.getString(R.string.not_enough_points_message_format, 5, 0), shadowOf(alert()).getMessage().toString());
    // The refused pick gives Anna nothing.
    assertEquals(0, giftsOf(email("anna"), anna));
  }

  @Test
  public void receivedGiftsListTheirSendersAndOpenTheSender() throws Exception {
    run++;
    long anna = seedUser(email("anna"), "Anna", false, 1);
    long boris = seedUser(email("boris"), "Boris", true, 1);
    // Boris gives Anna gift 3 before the viewer signs up, so her list has exactly one entry.
    asUser(email("boris"), "/app/rest/money/orderGift", "userId", "" + anna, "giftId", "3");
    signUp(email("view"), "secret1", "Max", true);
    FlirtsActivity main = logIn(email("view"), "secret1");
    ViewGiftsActivity.start(main, profile(anna, "Anna"));
    ViewGiftsActivity gifts = next(main, ViewGiftsActivity.class);
    ViewGiftsFragment fragment = (ViewGiftsFragment) gifts.getSupportFragmentManager().findFragmentById(R.id.view_gifts_fragment);
    waitFor("the gifts", () -> fragment.adapter.getCount() == 1);
    screenshot(gifts, "view_gifts");
    ListView list = fragment.adapter.getListView();
    View row = list.getAdapter().getView(0, null, list);
    assertEquals("Boris", ((TextView) row.findViewById(R.id.name)).getText().toString());
    assertEquals(gifts.getString(R.string.gift_format), ((TextView) row.findViewById(R.id.message)).getText().toString());
    list.performItemClick(row, 0, 0);
    // Tapping the entry opens Boris's profile, and the gifts fragment stays added.
    assertEquals(boris, shadowOf(gifts).getNextStartedActivity().getLongExtra("contactId", 0));
    assertTrue(fragment.isAdded());
  }
}
