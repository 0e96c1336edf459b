/*
 * Drives the social list screens end to end against the test server through the AppTestCase
 * helpers. Each test seeds users, has them act on each other over REST with asUser, logs in and
 * clicks through to a list screen. The views of who favourited me, guests and likers are paid.
 * While such a view is closed, a click opens the "payments" dialog, buyFirstItem buys it with
 * points, and once the balance reaches 50 the same click starts the list activity. Rows are read
 * and tapped through the list adapter, and tap checks that each tap starts the user gallery for
 * that row's user.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Favourites, who favourited me, guests and likers: the lists, their paid views, tap -> profile. */
public class SocialListsTest extends AppTestCase {
  /**
   * Bumped at the start of every test so each test seeds fresh accounts. It is static because
   * JUnit creates a new instance for each test method, and an instance field would start at 0
   * every time.
   */
  private static int run;
  /**
   * Olga's user id, set by withOlga and compared with the id a tapped row opens. The favourites
   * test uses a local variable of the same name instead.
   */
  private static long olga;

  private static String email(String tag) {
    return tag + run + "@x.org";
  }

  private static ListView list(MeetActivity screen) {
    return (ListView) screen.findViewById(android.R.id.list);
  }

  /**
   * Asks the adapter for a fresh row view with a null convertView rather than reading a laid-out
   * child, so it works whether or not the ListView has drawn that position.
   */
  private static String rowName(ListView list, int position) {
    return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.name)).getText().toString();
  }

  /** Taps a row and returns the user id of the profile screen it opened. */
  private static long tap(MeetActivity screen, ListView list, int position) {
    // Passes the row view, its position and the position again as the id to the click listener,
    // which must start one activity; that activity is taken off Robolectric's started-activity
    // queue below.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    Intent intent = shadowOf(screen).getNextStartedActivity();
    assertEquals(UsersGalleryActivity.class.getName(), intent.getComponent().getClassName());
    // Returns 0 when the intent carries no contactId extra.
    return intent.getLongExtra("contactId", 0);
  }

  /** Buys the paid view offered by the open service dialog with its first points item. */
  private static void buyFirstItem(MeetActivity screen) {
    // The service dialog is a DialogFragment shown through the fragment manager. Idling the main
    // looper runs the pending transaction, so findFragmentByTag("payments") finds it and its
    // dialog exists.
    shadowOf(Looper.getMainLooper()).idle();
    ListView items = (ListView) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("payments"))
        .getDialog().findViewById(R.id.list);
    // Position 1 holds the first points item. Clicking its button raises a confirmation
    // AlertDialog, and its positive button completes the purchase.
    items.getAdapter().getView(1, null, items).findViewById(R.id.button).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  @Test
  public void favouritesListOpensProfileAndOffersWhoFavouritedMe() throws Exception {
    run++;
    long anna = seedUser(email("anna"), "Anna", false, true);
    long olga = seedUser(email("olga"), "Olga", false, false);
    seedUser(email("fav"), "Max", true, false);
    asUser(email("fav"), "/app/rest/favourites/add", "userId", "" + anna);
    asUser(email("fav"), "/app/rest/favourites/add", "userId", "" + olga);
    FlirtsActivity main = logIn(email("fav"), "secret1");
    main.findViewById(R.id.favorites).performClick();
    FavoritesActivity favourites = next(main, FavoritesActivity.class);
    // Rows load asynchronously, so the test polls the list fragment's count instead of reading the
    // adapter at once.
    waitFor("the favourites", () -> favourites.listFragment.getCount() == 2);
    screenshot(favourites, "favourites");
    // Olga was added to favourites after Anna, yet she is expected in row 0, with Anna in row 1.
    assertEquals("Olga", rowName(list(favourites), 0));
    assertEquals(anna, tap(favourites, list(favourites), 1));

    // Before buying, the open who-favourited-me button is hidden, and its closed counterpart leads
    // to the service dialog.
    assertEquals(View.GONE, favourites.findViewById(R.id.who_fav_me_btn).getVisibility());
    favourites.findViewById(R.id.who_fav_me_closed_btn).performClick();
    buyFirstItem(favourites);
    // The purchase counts as done when the session balance reaches 50. Only then does the open
    // button start WhoFavoriteMeActivity.
    waitFor("the paid view", () -> app().getUserSession().getBalance() == 50);
    favourites.findViewById(R.id.who_fav_me_btn).performClick();
    next(favourites, WhoFavoriteMeActivity.class);
  }

  /** Me, seeded, with Olga having done what the paid view lists, logged in on the main screen. */
  private static FlirtsActivity withOlga(String tag, String path) throws Exception {
    // Shared setup for the paid-view tests. Max is seeded, then Olga calls path with Max's id, so
    // a favourite, a profile view or a like puts her in the matching list.
    run++;
    long me = seedUser(email(tag), "Max", true, false);
    olga = seedUser(email("olga" + tag), "Olga", false, true);
    asUser(email("olga" + tag), path, "userId", "" + me);
    return logIn(email(tag), "secret1");
  }

  private static <T extends MeetActivity> T buyAndOpen(FlirtsActivity main, int menuItem, Class<T> type) throws Exception {
    main.findViewById(menuItem).performClick();
    // While the view is unpaid and Olga has done something it would list, the first click starts
    // no activity and opens the service dialog instead.
    assertTrue(shadowOf(main).peekNextStartedActivity() == null);
    buyFirstItem(main);
    // Waiting for the balance keeps the second click from racing the purchase. After it, the same
    // menu item opens the screen.
    waitFor("the paid view", () -> app().getUserSession().getBalance() == 50);
    main.findViewById(menuItem).performClick();
    return next(main, type);
  }

  @Test
  public void whoFavouritedMeIsBoughtInTheServiceDialogThenListed() throws Exception {
    FlirtsActivity main = withOlga("wfm", "/app/rest/favourites/add");
    WhoFavoriteMeActivity followers = buyAndOpen(main, R.id.followers_group, WhoFavoriteMeActivity.class);
    waitFor("the followers", () -> followers.listFragment.getCount() == 1);
    assertEquals("Olga", rowName(list(followers), 0));
    assertEquals(olga, tap(followers, list(followers), 0));
  }

  @Test
  public void guestsAreBoughtInTheServiceDialogThenListedWithTheVisit() throws Exception {
    FlirtsActivity main = withOlga("gst", "/app/rest/users/getProfile");
    GuestsActivity guests = buyAndOpen(main, R.id.visitors_group, GuestsActivity.class);
    // The guests and likers screens expose loadingFragment rather than listFragment, so their
    // counts are polled there.
    waitFor("the guests", () -> guests.loadingFragment.getCount() == 1);
    screenshot(guests, "guests");
    ListView list = list(guests);
    assertEquals("Olga", rowName(list, 0));
    // Guest rows also show when the visit happened.
    assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.guested_when).getVisibility());
    assertEquals(olga, tap(guests, list, 0));
  }

  @Test
  public void likersAreBoughtInTheServiceDialogThenListed() throws Exception {
    FlirtsActivity main = withOlga("lkr", "/app/rest/userlike/like");
    LikersActivity likers = buyAndOpen(main, R.id.likers_group, LikersActivity.class);
    waitFor("the likers", () -> likers.loadingFragment.getCount() == 1);
    assertEquals("Olga", rowName(list(likers), 0));
    assertEquals(olga, tap(likers, list(likers), 0));
  }

  @Test
  public void unpaidViewsWithNothingNewOpenEmpty() throws Exception {
    // A fresh signup has no favourites, guests or likers. Here each menu item opens its screen
    // directly with no service dialog, unlike in buyAndOpen.
    run++;
    signUp(email("none"), "secret1", "Ivan", true);
    FlirtsActivity main = logIn(email("none"), "secret1");
    main.findViewById(R.id.followers_group).performClick();
    WhoFavoriteMeActivity followers = next(main, WhoFavoriteMeActivity.class);
    waitFor("the empty followers", () -> followers.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
    // Each list screen carries the same menu, so the test walks from followers to guests to
    // likers, one screen to the next.
    followers.findViewById(R.id.visitors_group).performClick();
    GuestsActivity guests = next(followers, GuestsActivity.class);
    waitFor("the empty guests", () -> guests.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
    guests.findViewById(R.id.likers_group).performClick();
    LikersActivity likers = next(guests, LikersActivity.class);
    waitFor("the empty likers", () -> likers.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
    assertEquals(likers.getString(R.string.empty_likers), ((TextView) likers.findViewById(R.id.empty_text)).getText());
    // An empty answer must show no toast at all; the empty view alone reports it.
    assertTrue(ShadowToast.shownToastCount() == 0);
  }
}
