/*
 * Exercises the screens for viewing other users against the test server. Most tests start from
 * openGallery, which seeds two women with an eye colour field, logs a man in and taps the first
 * search result to open UsersGalleryActivity. From there the gallery's buttons open UserActivity
 * on its photos or details tab, which in turn lead to full photos and comments. Changes made in
 * the UI are checked through onServer, which fetches the profile as the logged-in user sees it and
 * is polled with waitFor until the change shows. confirm answers the latest AlertDialog and runs
 * the work it posts.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import com.talbevan.meet4u.server.Image;
import java.io.File;
import java.io.FileOutputStream;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.net.ApiListener;
import com.talbevan.net.ApiTask;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Viewing other users: the gallery, the user screen and its tabs, details, photos and comments. */
public class UsersTest extends AppTestCase {
  /**
   * Incremented by each test that seeds users, so the addresses built from it stay unique across
   * test methods.
   */
  private static int run;

  /** Two women with photos and a man logged in on the main screen; returns the gallery opened on the first. */
  private UsersGalleryActivity openGallery(String tag, int photos) throws Exception {
    run++;
    seedUser(tag + "a" + run + "@x.org", "Anna" + tag, false, photos);
    seedUser(tag + "b" + run + "@x.org", "Bella" + tag, false, photos);
    // Both women get an extended profile with the eyes field in state 3, which the details checks
    // later expect to read as Eye colour: Brown.
    for (String woman : new String[] {"a", "b"}) {
      asUser(tag + woman + run + "@x.org", "/app/rest/users/saveProfile", "extendedProfile",
          "{\"fields\": [{\"name\": \"eyes\", \"state\": \"3\"}]}");
    }
    signUp(tag + run + "@x.org", "secret1", "Max", true);
    FlirtsActivity flirts = logIn(tag + run + "@x.org", "secret1");
    // Search results arrive asynchronously. At least two are needed so the gallery has a second
    // page to swipe to.
    waitFor("the search results", () -> flirts.users != null && flirts.users.size() >= 2);
    // Idling lets the grid lay out its cells, so the search below can find a shown view tagged
    // with position 0.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    View cell = withTag(flirts.getWindow().getDecorView(), R.id.position_tag, 0);
    cell.performClick();
    UsersGalleryActivity gallery = next(flirts, UsersGalleryActivity.class);
    // The gallery is ready once a page is bound and the user it shows is highlighted.
    waitFor("the first page", () -> gallery.currentPage != null && gallery.currentUser.isHighlighted());
    return gallery;
  }

  /**
   * Searches depth-first from v for the first shown view whose tag under key equals value, and
   * returns null when nothing matches. value must not be null because equals is called on it, and
   * a boxed Integer only matches an Integer tag.
   */
  private static View withTag(View v, int key, Object value) {
    if (value.equals(v.getTag(key)) && v.isShown()) {
      return v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = withTag(((ViewGroup) v).getChildAt(i), key, value);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The profile as the server now answers it to the logged-in user. */
  private static Profile onServer(long userId) throws Exception {
    // Only the user id is parsed in. The caller reads the server's answer from p after success, so
    // getProfile is relied on to fill the object it is given.
    Profile p = new Profile();
    p.parse(new JSONObject().put("@userId", userId));
    // A one-element array lets the anonymous listener set a flag that the waitFor lambda can read,
    // since both may only capture effectively final locals.
    final boolean[] done = new boolean[1];
    MeetApp.getServerApi().getProfile(p, 0, new ApiListener() {
      public void onStart(ApiTask task) {}
      public void onProgress(ApiTask task, int current, int total) {}
      // Errors leave the flag false, so a failing request keeps waitFor waiting rather than
      // handing back a half-filled profile.
      public void onError(ApiTask task, int code, String message) {}
      public void onError(ApiTask task, int code, int messageCode) {}
      public void onSuccess(ApiTask task, ApiResponse response) { done[0] = true; }
      public void onFinished(ApiTask task) {}
    });
    waitFor("the profile from the server", () -> done[0]);
    return p;
  }

  private static void confirm(int which) {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(which).performClick();
    // Idling runs what the click posted to the main thread, so callers can assert right after.
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  @Test
  public void gallerySwipesAndTogglesFavouriteAndLike() throws Exception {
    UsersGalleryActivity gallery = openGallery("g", 1);
    TextView name = (TextView) gallery.currentPage.getRoot().findViewById(R.id.name);
    assertEquals(gallery.currentUser.getUserName(), name.getText().toString());
    screenshot(gallery, "users_gallery");

    ((ViewPager) gallery.findViewById(R.id.users_pager)).setCurrentItem(1);
    // Index 1 in the app's shared profile list is the user on pager page 1.
    Profile second = app().getProfiles().get(1);
    // The swipe is made by setting the pager's item. The gallery then reports the second profile
    // as current once it has bound that page.
    waitFor("the second page", () -> gallery.currentUser.getProfileId() == second.getProfileId());

    gallery.currentPage.getFavoriteCheckBox().performClick();
    gallery.currentPage.getLikeButton().performClick();
    // The like button flips to the unlike label at once, before the server has answered.
    assertEquals(gallery.getString(R.string.unlike), gallery.currentPage.getLikeButton().getText().toString());
    Profile[] stored = new Profile[1];
    // Each poll fetches a fresh profile, so the wait ends only when the server has both the
    // favourite and the like.
    waitFor("the favourite and the like on the server", () -> {
      stored[0] = onServer(second.getProfileId());
      return stored[0].isMyFavourite() && stored[0].isLiked();
    });

    gallery.resetMenu();
    gallery.currentPage.getInfoButton().performClick();
    UserActivity user = next(gallery, UserActivity.class);
    // The info button opens the user screen on its details tab, titled with the user's name.
    assertTrue(user.currentFragment instanceof UserDetailsFragment);
    assertEquals(second.getUserName(), user.toolbar.getTitle().toString());
  }

  @Test
  public void userScreenLoadsProfileRecordsVisitAndSwitchesTabs() throws Exception {
    UsersGalleryActivity gallery = openGallery("u", 2);
    Profile shown = gallery.currentUser;
    gallery.currentPage.getPhotosButton().performClick();
    UserActivity user = next(gallery, UserActivity.class);
    assertTrue(user.currentFragment instanceof GalleryFragment);
    GridView grid = (GridView) user.currentFragment.getView().findViewById(R.id.grid);
    // The user was seeded with two photos, so the grid is complete when its adapter counts two.
    waitFor("the photos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

    user.findViewById(R.id.info_btn).performClick();
    waitFor("the details", () -> user.currentFragment instanceof UserDetailsFragment
        && user.currentFragment.getView() != null);
    TextView visitors = (TextView) user.currentFragment.getView().findViewById(R.id.num_visitors);
    // Max's visit shows as one visitor on the details tab.
    assertEquals("1", visitors.getText().toString());
    screenshot(user, "users_details");

    ((CheckBox) user.findViewById(R.id.favorite_btn)).performClick();
    user.findViewById(R.id.like_btn).performClick();
    Profile[] stored = new Profile[1];
    waitFor("the favourite and the like on the server", () -> {
      stored[0] = onServer(shown.getProfileId());
      return stored[0].isMyFavourite() && stored[0].isLiked();
    });
    // The server counts a single guest, although Max saw her both in the gallery and on the user
    // screen.
    assertEquals(1, stored[0].getGuestsCount());

    // opened from a list (a profile not loaded yet), the details add the extra fields: only the chosen options
    Profile listed = new Profile();
    listed.parse(new JSONObject().put("@userId", shown.getProfileId()).put("@name", shown.getUserName()).put("@gender", 0));
    UserActivity.start(user, listed, ProfileAction.DETAILS, false);
    UserActivity again = next(user, UserActivity.class);
    // The details table fills only after that profile loads, so the test polls until it has a row.
    waitFor("the extra fields", () -> ((ViewGroup) again.currentFragment.getView().findViewById(R.id.details_table))
        .getChildCount() > 0);
    // The first row is the eyes field seeded in openGallery, with state 3 shown as Brown.
    View eyes = ((ViewGroup) again.currentFragment.getView().findViewById(R.id.details_table)).getChildAt(0);
    assertEquals("Eye colour", ((TextView) eyes.findViewById(R.id.name)).getText().toString());
    assertEquals("Brown", ((TextView) eyes.findViewById(R.id.value)).getText().toString());
  }

  @Test
  public void detailsBlockAndReport() throws Exception {
    UsersGalleryActivity gallery = openGallery("d", 1);
    long id = gallery.currentUser.getProfileId();
    gallery.currentPage.getInfoButton().performClick();
    // Built from the started intent with buildActivity instead of next(), so the test holds the
    // controller and can drive the screen through its lifecycle below.
    ActivityController<UserActivity> screen = Robolectric.buildActivity(UserActivity.class,
        shadowOf(gallery).getNextStartedActivity()).setup().visible();
    UserActivity user = screen.get();
    View details = user.currentFragment.getView();
    // the gallery loaded her profile already: the details show her extra fields, once, also after coming back
    ViewGroup table = (ViewGroup) details.findViewById(R.id.details_table);
    assertEquals(View.VISIBLE, details.findViewById(R.id.private_info_group).getVisibility());
    assertEquals("Brown", ((TextView) table.getChildAt(0).findViewById(R.id.value)).getText().toString());
    int rows = table.getChildCount();
    // Going to the background and coming back must not add the extra field rows a second time.
    screen.pause().stop().restart().resume();
    assertEquals(rows, table.getChildCount());
    Button block = (Button) details.findViewById(R.id.block);

    block.performClick();
    // Blocking asks for confirmation. After the positive answer the button switches to unblock at
    // once, and the server is polled for the blacklist flag.
    confirm(AlertDialog.BUTTON_POSITIVE);
    assertEquals(user.getString(R.string.unblock_lbl), block.getText().toString());
    waitFor("the block on the server", () -> onServer(id).isInBlackList());
    // A second click on the same button unblocks, again after confirmation.
    block.performClick();
    confirm(AlertDialog.BUTTON_POSITIVE);
    waitFor("the unblock on the server", () -> !onServer(id).isInBlackList());

    details.findViewById(R.id.complain).performClick();
    AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
    // The third reason in the list is logged by the server as fake, together with the reporter's
    // id and the reported user's id.
    shadowOf(reasons).clickOnItem(2);
    waitFor("the report", () -> server.log().contains("report by " + app().getUserSession().getProfile().getProfileId()
        + " on " + id + ": fake"));
  }

  @Test
  public void photoViewerAndComments() throws Exception {
    UsersGalleryActivity gallery = openGallery("p", 2);
    Profile owner = gallery.currentUser;
    gallery.currentPage.getPhotosButton().performClick();
    UserActivity user = next(gallery, UserActivity.class);
    GridView grid = (GridView) user.currentFragment.getView().findViewById(R.id.grid);
    // Waits for laid-out children rather than just the adapter count, because the click below
    // needs the child view at position 1.
    waitFor("the photos", () -> grid.getChildCount() == 2);
    grid.performItemClick(grid.getChildAt(1), 1, 1);
    PhotoFullActivity full = next(user, PhotoFullActivity.class);
    // Opening the second photo titles the viewer with index over total. Swiping back to the first
    // photo changes the title to 1/2.
    assertEquals("2/2", full.toolbar.getTitle().toString());
    ((ViewPager) full.findViewById(R.id.photos_pager)).setCurrentItem(0);
    assertEquals("1/2", full.toolbar.getTitle().toString());
    screenshot(full, "users_photo");

    PhotoFragment page = null;
    // The pager keeps several PhotoFragments alive, so the one for the owner's first photo is
    // picked by its photo id.
    for (android.support.v4.app.Fragment f : full.getSupportFragmentManager().getFragments()) {
      if (f instanceof PhotoFragment && ((PhotoFragment) f).photo.getId() == owner.getPhotos().get(0).getId()) {
        page = (PhotoFragment) f;
      }
    }
    assertEquals(full.getString(R.string.num_comments_format, 0),
        ((TextView) page.getView().findViewById(R.id.num_comments)).getText().toString());
    page.getView().findViewById(R.id.comments_btn).performClick();
    CommentsActivity comments = next(full, CommentsActivity.class);
    ((EditText) comments.findViewById(R.id.comment)).setText("Lovely view");
    comments.findViewById(R.id.send_btn).performClick();
    // The comment is shown at once with id 0 and gets a non-zero id when the server stores it.
    assertEquals("Lovely view", comments.commentsAdapter.getItem(0).getText());
    waitFor("the stored comment", () -> comments.commentsAdapter.getItem(0).getId() != 0);

    // The server's photo record now counts one comment. Reopening the comments with that record
    // loads the comment from the server rather than from the old adapter.
    Image stored = onServer(owner.getProfileId()).getPhotos().get(0);
    assertEquals(1, stored.getCommentsCount());
    CommentsActivity.start(comments, owner, stored);
    CommentsActivity reloaded = next(comments, CommentsActivity.class);
    waitFor("the loaded comment", () -> reloaded.commentsAdapter.getCount() == 1);
    assertEquals("Lovely view", reloaded.commentsAdapter.getItem(0).getText());
    // Removing asks for confirmation and takes the comment out of the adapter at once. The
    // server's count is then polled down to 0.
    View remove = OwnProfileTest.find(reloaded.getWindow().getDecorView(), v -> v.getId() == R.id.remove);
    remove.performClick();
    confirm(AlertDialog.BUTTON_POSITIVE);
    assertEquals(0, reloaded.commentsAdapter.getCount());
    waitFor("the removed comment", () -> onServer(owner.getProfileId()).getPhotos().get(0).getCommentsCount() == 0);
  }

  @Test
  public void privatePhotoShowsTheLocalPictureElseTheRemoteOne() throws Exception {
    run++;
    signUp("pp" + run + "@x.org", "secret1", "Max", true);
    FlirtsActivity flirts = logIn("pp" + run + "@x.org", "secret1");
    // A 90 by 60 picture in a file. The screen shows it from its local Uri, which is checked
    // through the bitmap width.
    File file = png("private.png", 90, 60, 0);
    PrivatePhotoActivity.start(flirts, new Image(Uri.fromFile(file)));
    ImageView local = (ImageView) next(flirts, PrivatePhotoActivity.class).findViewById(R.id.photo);
    assertEquals(90, ((BitmapDrawable) local.getDrawable()).getBitmap().getWidth());

    Image remote = new Image();
    // A remote picture served by the test server, which loads asynchronously into a
    // RecyclingBitmapDrawable.
    remote.parse(new JSONObject().put("@url", server.baseUrl() + "/app/static/gift/1/large"));
    PrivatePhotoActivity.start(flirts, remote);
    ImageView loaded = (ImageView) next(flirts, PrivatePhotoActivity.class).findViewById(R.id.photo);
    waitFor("the remote picture", () -> loaded.getDrawable() instanceof com.talbevan.RecyclingBitmapDrawable
        && ((com.talbevan.RecyclingBitmapDrawable) loaded.getDrawable()).hasBitmap());
    app().onLowMemory(); // the cache lets its pictures go: the one shown holds none until its next draw
    assertFalse(((com.talbevan.RecyclingBitmapDrawable) loaded.getDrawable()).hasBitmap());
  }

  @Test
  public void galleryLoadsTheNextPageAtTheEnd() throws Exception {
    run++;
    // 31 users are one more than the first page of 30 results, so a second page exists.
    for (int i = 0; i < 31; i++) {
      seedUser("n" + run + "x" + i + "@x.org", "Nina", false, true);
    }
    signUp("n" + run + "@x.org", "secret1", "Max", true);
    FlirtsActivity flirts = logIn("n" + run + "@x.org", "secret1");
    waitFor("the first page of results", () -> flirts.users != null && flirts.users.size() == 30);
    // Opens the gallery at index 29, the last profile of the first page; the gallery then has to
    // fetch the next page.
    UsersGalleryActivity.startAt(flirts, 29);
    UsersGalleryActivity gallery = next(flirts, UsersGalleryActivity.class);
    waitFor("the next page", () -> gallery.adapter.getCount() > 30);
    ((ViewPager) gallery.findViewById(R.id.users_pager)).setCurrentItem(30);
    // Compares by identity: the current user must be the same object as entry 30 in the app's
    // profile list, which shows the new page was appended to that shared list.
    waitFor("the 31st profile", () -> gallery.currentUser == app().getProfiles().get(30));
  }
}
