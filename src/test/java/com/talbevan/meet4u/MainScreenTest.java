/*
 * Drives the main screen: paging through the people grid, the newest, top-liked and look-at-me
 * tabs, the search settings dialog, sharing, the chats badge, the add-photo offer and the side
 * menu. Shared data is seeded once into the server and its ids kept in static fields: 33 women
 * with a photo, 2 without, and two men who both like the first woman. Each test that calls newMan
 * signs up a fresh man, numbered by a static counter, so tests do not share a session. cell and
 * withText search a view tree depth first to reach laid-out rows.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The main screen: browsing people, its tabs, the search settings, share, the chats button and the side menu. */
public class MainScreenTest extends AppTestCase {
  /**
   * The default search shows only users with a photo, so this is the total the server reports, and
   * 33 is three more than the first page of 30.
   */
  private static final int WITH_PHOTO = 33;
  /**
   * Ids of the first and last women seeded; lastWoman stays 0 until seeding has run.
   */
  private static long firstWoman, lastWoman;
  /**
   * Counts newMan calls so each new man gets a unique email and name.
   */
  private static int run;

  /** 33 women with a photo (the first liked by two men) and 2 without, once per server. */
  private static void seedOnce() throws Exception {
    // A non-zero lastWoman means seeding already ran; the static fields outlive single tests, so
    // later tests reuse the same users.
    if (lastWoman != 0) {
      return;
    }
    for (int i = 0; i < WITH_PHOTO; i++) {
      long id = seedUser("woman" + i + "@x.org", "Woman " + i, false, true);
      // The first id is taken only when i is 0; lastWoman ends as the id of the 33rd woman.
      firstWoman = i == 0 ? id : firstWoman;
      lastWoman = id;
    }
    seedUser("plain1@x.org", "Plain One", false, false);
    seedUser("plain2@x.org", "Plain Two", false, false);
    for (String man : new String[] {"fan1@x.org", "fan2@x.org"}) {
      seedUser(man, "Fan", true, false);
      // Both men like the first woman, which puts her first in the most-liked tab.
      asUser(man, "/app/rest/userlike/like", "userId", Long.toString(firstWoman));
    }
  }

  /** A new man with no photo, logged in on the main screen once its first page is in. */
  private static FlirtsActivity newMan() throws Exception {
    seedOnce();
    run++;
    signUp("man" + run + "@x.org", "secret1", "Man " + run, true);
    FlirtsActivity main = logIn("man" + run + "@x.org", "secret1");
    waitFor("the first page", () -> main.users.size() > 0);
    return main;
  }

  private static ListView list(FlirtsActivity main, int fragmentId) {
    Fragment fragment = main.getSupportFragmentManager().findFragmentById(fragmentId);
    return (ListView) fragment.getView().findViewById(android.R.id.list);
  }

  /** The grid cell of the user at that position, once it is laid out. */
  private static View cell(View v, int position) {
    // A view counts only when its R.id.position_tag tag equals the position and it is shown, so a
    // recycled row with a stale tag is not matched.
    if (Integer.valueOf(position).equals(v.getTag(R.id.position_tag)) && v.isShown()) {
      return v;
    }
    // Children are searched depth first and the first match is returned; null means no shown view
    // holds that position.
    for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
      View found = cell(((android.view.ViewGroup) v).getChildAt(i), position);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static void idleFor(long ms) {
    // Advances the main looper clock by the given milliseconds, running any tasks that were posted
    // with a delay.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void browsePagesOnScrollAndOpensTheGalleryAtTheTappedUser() throws Exception {
    FlirtsActivity main = newMan();
    // The first page holds 30 of the 33 women with a photo.
    assertEquals(30, main.users.size());
    assertEquals(WITH_PHOTO, app().getTotal());
    ListView grid = list(main, R.id.grid_fragment);
    assertTrue("a grid by default", grid.isShown());
    screenshot(main, "main_grid");

    // Selecting the last item scrolls to the end, which asks for the next page.
    grid.setSelection(grid.getAdapter().getCount() - 1);
    waitFor("30 more on scroll", () -> {
      // Requesting a layout on each check lets the grid lay out the rows of the newly loaded 3
      // users.
      grid.requestLayout();
      return main.users.size() == WITH_PHOTO;
    });
    // Position 31 is on the second page, so finding its cell shows the added users are on screen.
    View cell = cell(grid, 31);
    assertNotNull("the 32nd user on screen", cell);
    cell.performClick();
    UsersGalleryActivity gallery = next(main, UsersGalleryActivity.class);
    waitFor("the tapped user", () -> gallery.currentUser != null);
    assertEquals(main.users.get(31).getProfileId(), gallery.currentUser.getProfileId());
  }

  @Test
  public void tabsSearchNewestTopLikedAndShowLookAtMe() throws Exception {
    FlirtsActivity main = newMan();
    main.findViewById(R.id.search_new).performClick();
    // The newest tab puts the last seeded woman first.
    waitFor("the newest first", () -> !main.users.isEmpty() && main.users.get(0).getProfileId() == lastWoman);
    main.findViewById(R.id.search_top).performClick();
    // The top tab puts the woman with two likes first.
    waitFor("the most liked first", () -> !main.users.isEmpty() && main.users.get(0).getProfileId() == firstWoman);
    main.findViewById(R.id.search_look_at_me).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The look-at-me tab shows its own fragment and hides the grid.
    assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.look_at_me_fragment).isVisible());
    assertFalse(list(main, R.id.grid_fragment).isShown());
  }

  @Test
  public void searchSettingsAreSavedAndTheSearchRunsAgain() throws Exception {
    FlirtsActivity main = newMan();
    shadowOf(main).clickMenuItem(R.id.search);
    shadowOf(Looper.getMainLooper()).idle();
    Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("search")).getDialog();
    CheckBox women = (CheckBox) dialog.findViewById(R.id.interested_woman_btn);
    // The dialog will not uncheck the last checked gender, so this click leaves it checked.
    women.performClick();
    assertTrue("one gender stays checked", women.isChecked());
    CheckBox withPhoto = (CheckBox) dialog.findViewById(R.id.with_photo);
    assertTrue(withPhoto.isChecked());
    // Turning off with-photo widens the search to the 2 women without one, so the total becomes
    // 35.
    withPhoto.performClick();
    dialog.findViewById(R.id.list_btn).performClick();
    dialog.findViewById(R.id.search_btn).performClick();

    long id = app().getUserSession().getProfile().getProfileId();
    SharedPreferences saved = app().getSharedPreferences("Search_" + id, Context.MODE_PRIVATE);
    assertFalse(saved.getBoolean("withPhoto", true));
    assertTrue(saved.getBoolean("showAsList", false));
    // Searching restarts the main screen, and the new instance shows the saved settings.
    FlirtsActivity again = next(main, FlirtsActivity.class);
    waitFor("the women without a photo too", () -> app().getTotal() == WITH_PHOTO + 2);
    assertTrue("a list now", list(again, R.id.list_fragment).isShown());
    assertFalse(list(again, R.id.grid_fragment).isShown());
    screenshot(again, "main_list");
  }

  @Test
  public void listKeepsItsSeparatorsAndPositionWhenRecreated() throws Exception {
    FlirtsActivity main = newMan();
    shadowOf(main).clickMenuItem(R.id.search);
    shadowOf(Looper.getMainLooper()).idle();
    Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("search")).getDialog();
    dialog.findViewById(R.id.list_btn).performClick();
    dialog.findViewById(R.id.search_btn).performClick();
    // Building the restarted screen from its start intent gives a controller that can later
    // recreate it.
    ActivityController<FlirtsActivity> screen =
        Robolectric.buildActivity(FlirtsActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible();
    waitFor("the list", () -> screen.get().users.size() == 30 && list(screen.get(), R.id.list_fragment).getChildCount() > 0);
    ListView before = list(screen.get(), R.id.list_fragment);
    // The list groups users under headers, and its first row is headed Online now.
    assertNotNull("the online group is headed", withText(before.getChildAt(0), "Online now"));
    before.setSelection(4);
    waitFor("the list scrolled", () -> before.getFirstVisiblePosition() == 4);

    // Recreating the activity, as after a configuration change, must keep the list at row 4.
    screen.recreate();
    ListView after = list(screen.get(), R.id.list_fragment);
    waitFor("the same place", () -> after.getChildCount() > 0 && after.getFirstVisiblePosition() == 4);
    after.setSelection(0);
    // Scrolling back to the top shows the header row again, so recreation kept the separators too.
    waitFor("the top again", () -> after.getFirstVisiblePosition() == 0 && after.getChildCount() > 0);
    assertNotNull("the header is back", withText(after.getChildAt(0), "Online now"));
  }

  private static View withText(View v, String text) {
    if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
      return v;
    }
    for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
      View found = withText(((android.view.ViewGroup) v).getChildAt(i), text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Test
  public void shareOffersTheAppLink() throws Exception {
    FlirtsActivity main = newMan();
    shadowOf(main).clickMenuItem(R.id.share);
    Intent chooser = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // The shared text carries a store link with id= followed by the app's package name.
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + main.getPackageName()));
  }

  @Test
  public void chatsButtonShowsTheUnreadCountAndOpensTheChats() throws Exception {
    seedOnce();
    // Two women message the new user before login, so the badge reads 2 at once on the main
    // screen.
    long me = seedUser("reader@x.org", "Reader", true, true);
    asUser("woman1@x.org", "/app/rest/contacts/sendMessage", "contactId", Long.toString(me), "message", "Hi");
    asUser("woman2@x.org", "/app/rest/contacts/sendMessage", "contactId", Long.toString(me), "message", "Hello");
    FlirtsActivity main = logIn("reader@x.org", "secret1");
    TextView badge = (TextView) main.toolbar.findViewById(R.id.unread_msgs);
    assertEquals(View.VISIBLE, badge.getVisibility());
    assertEquals("2", badge.getText().toString());
    assertEquals(View.VISIBLE, main.toolbar.findViewById(R.id.chats_btn).getVisibility());
    main.toolbar.findViewById(R.id.chats_btn).performClick();
    next(main, ChatsListActivity.class);
  }

  @Test
  public void addPhotoIsOfferedAfterLoginOnlyWithoutAPhoto() throws Exception {
    // with a known position the login goes straight to the main screen, as after a login
    LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // The fix is simulated only after LogRegActivity has been set up with GPS on.
    Robolectric.buildActivity(LogRegActivity.class).setup();
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(51.5);
    fix.setLongitude(-0.12);
    fix.setTime(System.currentTimeMillis());
    shadowOf(manager).simulateLocation(fix);
    FlirtsActivity main = newMan();
    // Advancing 400 ms lets a delayed offer appear before the check; the same wait for the user
    // with a photo makes its absence meaningful.
    idleFor(400);
    assertNotNull("offered to the man without a photo", main.getSupportFragmentManager().findFragmentByTag("addPhoto"));

    seedUser("pictured@x.org", "Pictured", true, true);
    FlirtsActivity other = logIn("pictured@x.org", "secret1");
    idleFor(400);
    assertNull(other.getSupportFragmentManager().findFragmentByTag("addPhoto"));
  }

  @Test
  public void sideMenuShowsTheOwnProfileAndCountersAndOpensSections() throws Exception {
    seedOnce();
    long me = seedUser("menu@x.org", "Menu Man", true, false);
    // Setting the city through the server gives the menu's location line a known value.
    asUser("menu@x.org", "/app/rest/location/updateLocation", "cityId", "221");
    // Two favourites, one like and one profile view give the followers, likers and visitors counts
    // of 2, 1 and 1 checked below.
    asUser("woman3@x.org", "/app/rest/favourites/add", "userId", Long.toString(me));
    asUser("woman4@x.org", "/app/rest/favourites/add", "userId", Long.toString(me));
    asUser("woman3@x.org", "/app/rest/userlike/like", "userId", Long.toString(me));
    asUser("woman5@x.org", "/app/rest/users/getProfile", "userId", Long.toString(me));
    FlirtsActivity main = logIn("menu@x.org", "secret1");
    View menu = main.findViewById(R.id.menu_frame);
    assertEquals("Menu Man", ((TextView) menu.findViewById(R.id.name)).getText().toString());
    assertEquals("New York", ((TextView) menu.findViewById(R.id.location)).getText().toString());
    assertEquals(View.VISIBLE, menu.findViewById(R.id.add_photo_lbl).getVisibility());
    assertEquals("2", ((TextView) menu.findViewById(R.id.num_followers)).getText().toString());
    assertEquals("1", ((TextView) menu.findViewById(R.id.num_likers)).getText().toString());
    assertEquals("1", ((TextView) menu.findViewById(R.id.num_visitors)).getText().toString());
    // The menu shows a balance of 100 points formatted with the points string.
    assertEquals(main.getString(R.string.points, 100), ((TextView) menu.findViewById(R.id.money)).getText().toString());
    screenshot(main, "main_menu");

    menu.findViewById(R.id.flirts).performClick();
    // Tapping the section already on show starts no activity.
    assertNull("the screen on show only refreshes", shadowOf(main).getNextStartedActivity());
    menu.findViewById(R.id.favorites).performClick();
    next(main, FavoritesActivity.class);
  }
}
