/*
 * Robolectric tests of the encounters game, the look-at-me ranking, the newsfeed and the wink
 * bomb. Each test bumps run so its addresses are new, then sets up server state through asUser
 * calls such as vote. It then logs in and drives the screens by tapping views, following each
 * started screen with next. Paid steps go through buy, which needs the payments dialog open and
 * the service prices loaded. Each result is checked both on screen and by asking the server as one
 * of the users.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Encounters (vote, matches, who likes me), look-at-me, the newsfeed and the wink bomb. */
public class EncountersTest extends AppTestCase {
  private static int run;

  private static String email(String tag) {
    return tag + run + "@x.org";
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  private static String text(android.app.Activity screen, int id) {
    return text(screen.getWindow().getDecorView(), id);
  }

  private static AlertDialog alert() {
    // The newest dialog of any kind, cast; a ClassCastException means the latest dialog was not an
    // AlertDialog.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static View row(ListView list, int position) {
    // Builds the row afresh with no convertView, so it works for positions the ListView has not
    // laid out.
    return list.getAdapter().getView(position, null, list);
  }

  /** Taps a row and returns the user id of the profile screen it opened. */
  private static long tap(MeetActivity screen, ListView list, int position) {
    list.performItemClick(row(list, position), position, position);
    Intent intent = shadowOf(screen).getNextStartedActivity();
    assertEquals(UsersGalleryActivity.class.getName(), intent.getComponent().getClassName());
    // Gives 0 when the intent has no contactId extra.
    return intent.getLongExtra("contactId", 0);
  }

  /** Buys the paid service offered by the open service dialog with the points item at that list position. */
  private static void buy(MeetActivity screen, int position) {
    // The payments DialogFragment is added by a posted transaction, so the main looper runs first
    // or findFragmentByTag would return null.
    shadowOf(Looper.getMainLooper()).idle();
    ListView items = (ListView) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("payments"))
        .getDialog().findViewById(R.id.list);
    // Taps the buy button on the chosen points item, then confirms the purchase alert.
    row(items, position).findViewById(R.id.button).performClick();
    alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  private static JSONObject vote(String who, long whom) throws Exception {
    // Records a yes from who to whom directly on the server, outside any screen.
    return asUser(who, "/app/rest/encounter/vote", "userId", "" + whom, "wantDate", "yes");
  }

  @Test
  public void voteSwipesPhotosAndMutualYesShowsTheMatch() throws Exception {
    run++;
    long me = seedUser(email("enc"), "Max", true, true);
    seedUser(email("bella"), "Bella", false, 1);
    long anna = seedUser(email("anna"), "Anna", false, 2);
    // Anna's yes is already in place, so Max's later yes on Anna makes a mutual match.
    vote(email("anna"), me);
    FlirtsActivity main = logIn(email("enc"), "secret1");
    main.findViewById(R.id.matches_group).performClick();
    WantDateListActivity matches = next(main, WantDateListActivity.class);
    // A fresh account has no matches, so the list shows its empty view, whose button leads to
    // voting.
    waitFor("no matches yet", () -> matches.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
    assertEquals(matches.getString(R.string.empty_matches), text(matches, R.id.empty_text));
    matches.findViewById(R.id.empty_btn).performClick();
    WantDateActivity vote = next(matches, WantDateActivity.class);
    waitFor("the candidates", () -> vote.findViewById(R.id.yes_btn).isEnabled());
    screenshot(vote, "encounters");
    // The encounters tip dialog covers the screen; play dismisses it, and the looper run lets the
    // removal commit before isAdded is checked.
    DialogFragment tip = (DialogFragment) vote.getSupportFragmentManager().findFragmentByTag("encPlayNow");
    tip.getDialog().findViewById(R.id.play_btn).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(tip.isAdded());
    // Anna is shown first and Bella next; num_photos reads current photo over total, so paging to
    // index 1 turns 1/2 into 2/2.
    assertTrue(text(vote, R.id.name).startsWith("Anna"));
    assertEquals("1/2", text(vote, R.id.num_photos));
    ((ViewPager) vote.findViewById(R.id.avatar)).setCurrentItem(1);
    assertEquals("2/2", text(vote, R.id.num_photos));
    // Voting yes moves to Bella at once, while the match alert appears later, hence the wait.
    vote.findViewById(R.id.yes_btn).performClick();
    assertTrue(text(vote, R.id.name).startsWith("Bella"));
    waitFor("the match", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    assertEquals(vote.getString(R.string.want_date), shadowOf(alert()).getTitle().toString());
    assertTrue(shadowOf(alert()).getMessage().toString().contains("Anna"));
    // The match is stored on the server too: Anna's match list counts one.
    assertEquals(1, asUser(email("anna"), "/app/rest/encounter/getMatchList").getJSONObject("matchList").getInt("@total"));
    alert().dismiss();
    // answering no to everyone left: after the last of a batch comes a new one, until none is left
    waitFor("no candidates left", () -> {
      if (vote.emptyView.getVisibility() == View.VISIBLE) {
        return true;
      }
      // No is tapped only while enabled, one tap per poll, so the next batch can load between
      // taps.
      if (vote.findViewById(R.id.no_btn).isEnabled()) {
        vote.findViewById(R.id.no_btn).performClick();
      }
      return false;
    });
    // nobody is left to answer, so neither button takes a tap
    assertFalse(vote.findViewById(R.id.yes_btn).isEnabled());
    assertFalse(vote.findViewById(R.id.no_btn).isEnabled());
  }

  @Test
  public void hiddenMatchOpensForPointsThenShowsTheProfile() throws Exception {
    run++;
    long me = seedUser(email("mat"), "Max", true, false);
    long anna = seedUser(email("anna"), "Anna", false, 1);
    vote(email("anna"), me);
    // Both votes are made before login, so Max starts with one match, whose row hides the name
    // behind open_match_title.
    vote(email("mat"), anna);
    FlirtsActivity main = logIn(email("mat"), "secret1");
    main.findViewById(R.id.matches_group).performClick();
    WantDateListActivity matches = next(main, WantDateListActivity.class);
    waitFor("the matches", () -> matches.listFragment.getCount() == 1);
    ListView list = (ListView) matches.findViewById(android.R.id.list);
    assertEquals(matches.getString(R.string.open_match_title), text(row(list, 0), R.id.name));
    list.performItemClick(row(list, 0), 0, 0);
    // Tapping the hidden match asks for 10 points; confirming charges them, so the balance goes
    // from 100 to 90 and the row then names Anna.
    assertEquals(matches.getString(R.string.open_match_text, 10), shadowOf(alert()).getMessage().toString());
    alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor("the opened match", () -> text(row(list, 0), R.id.name).startsWith("Anna"));
    assertEquals(90, asUser(email("mat"), "/app/rest/money/getBalance").getJSONObject("balance").getInt("@points"));
    screenshot(matches, "matches");
    // Once opened, the row leads to Anna's profile.
    assertEquals(anna, tap(matches, list, 0));
  }

  @Test
  public void whoLikesMeInEncountersIsBoughtThenListed() throws Exception {
    run++;
    long me = seedUser(email("wlm"), "Max", true, false);
    long anna = seedUser(email("anna"), "Anna", false, 1);
    vote(email("anna"), me);
    FlirtsActivity main = logIn(email("wlm"), "secret1");
    main.findViewById(R.id.matches_group).performClick();
    WantDateListActivity matches = next(main, WantDateListActivity.class);
    // Anna's vote shows as one new like before anything is bought.
    assertEquals("1", text(matches, R.id.num_new_likes));
    // buy needs the prices the session loads after login, so the wait comes before the first tap.
    waitFor("the service prices the login loads", () -> app().getUserSession().getBaseItems() != null);
    matches.findViewById(R.id.who_likes_me).performClick();
    // The first tap on who_likes_me offers the paid service; buying item 1 leaves a balance of 50,
    // and only then does the second tap open the likes screen.
    buy(matches, 1);
    waitFor("the paid view", () -> app().getUserSession().getBalance() == 50);
    matches.findViewById(R.id.who_likes_me).performClick();
    WantDateLikesActivity likes = next(matches, WantDateLikesActivity.class);
    waitFor("the likes", () -> likes.likesList.getCount() == 1);
    ListView list = likes.likesList.getListView();
    assertTrue(text(row(list, 0), R.id.name).startsWith("Anna"));
    assertEquals(anna, tap(likes, list, 0));
  }

  @Test
  public void lookAtMeRanksByBidsAndTakesABid() throws Exception {
    run++;
    long anna = seedUser(email("anna"), "Anna", false, 1);
    seedUser(email("bella"), "Bella", false, 1);
    // Anna and Bella bid by ordering items 7 and 5 before the viewer signs up; the ranking then
    // lists Anna first with a 100-point bid.
    asUser(email("anna"), "/app/rest/money/order", "id", "7");
    asUser(email("bella"), "/app/rest/money/order", "id", "5");
    signUp(email("lam"), "secret1", "Max", true);
    FlirtsActivity main = logIn(email("lam"), "secret1");
    main.findViewById(R.id.look_at_me).performClick();
    LookAtMeActivity lookAtMe = next(main, LookAtMeActivity.class);
    ListView list = (ListView) lookAtMe.findViewById(R.id.list);
    waitFor("the ranking", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
    screenshot(lookAtMe, "look_at_me");
    // Each list row is a group of entries; the first child of row 0 is the top-ranked one.
    View first = ((android.view.ViewGroup) row(list, 0)).getChildAt(0);
    assertEquals("Anna", text(first, R.id.name));
    assertEquals(lookAtMe.getString(R.string.points, 100), text(first, R.id.bid));
    first.performClick();
    // Tapping the entry starts the bidder's profile with her id as contactId.
    assertEquals(anna, shadowOf(lookAtMe).getNextStartedActivity().getLongExtra("contactId", 0));

    waitFor("the service prices the login loads", () -> app().getUserSession().getBaseItems() != null);
    lookAtMe.findViewById(R.id.bet_btn).performClick();
    // Buying item 1 places the viewer's own bid: the balance drops to 90 and the bet panel shows
    // 10 points.
    buy(lookAtMe, 1);
    waitFor("the bid", () -> app().getUserSession().getBalance() == 90);
    assertEquals(View.VISIBLE, lookAtMe.findViewById(R.id.bet_panel).getVisibility());
    assertEquals(lookAtMe.getString(R.string.points, 10), text(lookAtMe, R.id.bet));
  }

  @Test
  public void newsfeedGroupsPhotosAndTapsOpenProfileOrLink() throws Exception {
    run++;
    long anna = seedUser(email("anna"), "Anna", false, 4);
    asUser(email("anna"), "/app/rest/money/order", "id", "5");
    signUp(email("buzz"), "secret1", "Max", true);
    FlirtsActivity main = logIn(email("buzz"), "secret1");
    main.findViewById(R.id.flirtbuzz_btn).performClick();
    NewsfeedActivity feed = next(main, NewsfeedActivity.class);
    waitFor("the feed", () -> feed.feedController.getCount() > 0);
    screenshot(feed, "newsfeed");
    ListView list = feed.feedController.getListView();
    // Both stay -1 until a match is found; photos keeps the first add-photo row, while leader ends
    // at the last look-at-me-leader row.
    int photos = -1, leader = -1;
    for (int i = 0; i < feed.feedController.getCount(); i++) {
      String info = text(row(list, i), R.id.info);
      if (photos < 0 && info.equals(feed.getString(R.string.buzz_add_photo_format_she))) {
        photos = i;
      }
      if (info.equals(feed.getString(R.string.buzz_first_at_look_at_me_she))) {
        leader = i;
      }
    }
    // An add-photo item groups its photos in photos_pane, which must be shown.
    View group = row(list, photos).findViewById(R.id.photos_pane);
    assertEquals(View.VISIBLE, group.getVisibility());
    // Tapping the photo item opens Anna's profile, while tapping the leader item opens the ranking
    // instead.
    assertEquals(anna, tap(feed, list, photos));
    list.performItemClick(row(list, leader), leader, leader);
    assertEquals(LookAtMeActivity.class.getName(),
        shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void winkBombIsCheckedAgainstPointsAndOrdered() throws Exception {
    run++;
    seedUser(email("anna"), "Anna", false, 1);
    signUp(email("wink"), "secret1", "Max", true);
    FlirtsActivity main = logIn(email("wink"), "secret1");
    main.findViewById(R.id.wink_bomb_btn).performClick();
    // The wink bomb dialog is added by a posted transaction, so the looper runs before the lookup.
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment bomb = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("winkBomb");
    Spinner amount = (Spinner) bomb.getDialog().findViewById(R.id.wink_bomb);
    assertEquals(main.getString(R.string.num_winks_format, 10, 10), amount.getSelectedItem());
    // Choice 7 costs 500 points against a balance of 100, so sending shows the not-enough-points
    // alert instead of ordering.
    amount.setSelection(7);
    bomb.getDialog().findViewById(R.id.send_btn).performClick();
    assertEquals(main.getString(R.string.not_enough_points_message_format, 500, 100),
        shadowOf(alert()).getMessage().toString());
    // Choice 0 fits the balance and is sent; the toast with the result comes later, hence the
    // wait.
    amount.setSelection(0);
    bomb.getDialog().findViewById(R.id.send_btn).performClick();
    waitFor("the result", () -> ShadowToast.getLatestToast() != null);
    String result = ShadowToast.getTextOfLatestToast();
    // Anna's contact list now holds Max, which shows the winks reached her.
    JSONObject contact = asUser(email("anna"), "/app/rest/contacts/getList").getJSONObject("contacts")
        .getJSONArray("contact").getJSONObject(0);
    assertEquals("Max", contact.getString("@name"));
    assertFalse(bomb.isAdded());
    // Every non-digit is stripped, so this relies on the count being the toast's only number; e.g.
    // a toast naming 4 winks gives 4, which is then checked against 1 to 10 and the exact message.
    int sent = Integer.parseInt(result.replaceAll("\\D+", ""));
    assertTrue(sent >= 1 && sent <= 10);
    assertEquals(main.getString(R.string.result_wink_bomb, sent), result);
  }
}
