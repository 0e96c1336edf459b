/*
 * Drives the signed-in user's own profile screen end to end against the test server: each test
 * seeds a user with a given number of photos, logs in and opens the profile activity, then clicks
 * through its tabs, dialogs and lists. Results are checked both in the views and on the server:
 * onServer fetches the stored profile through the app's API, and the session's profile is compared
 * by object identity. The tests that upload a photo park AsyncTask work on a list and release it
 * later, so the views that show progress are in place before any reply arrives. The static counter
 * gives each test its own e-mail address on the shared server.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.talbevan.ImageInfo;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.response.UserResponse;
import com.talbevan.net.ApiListener;
import com.talbevan.net.ApiTask;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The own profile: hub tabs, editing, own photos, adding a photo and deleting the account. */
public class OwnProfileTest extends AppTestCase {
  private static int run;

  /**
   * Set by openProfile and driven by the tests that need to pause, stop or restart the profile
   * screen.
   */
  private ActivityController<ProfileActivity> controller;

  /** Logs in a fresh user with that many photos and opens the profile screen from the main screen. */
  private ProfileActivity openProfile(int photos) throws Exception {
    String email = "own" + (++run) + "@x.org";
    seedUser(email, "Olga", false, photos);
    FlirtsActivity flirts = logIn(email, "secret1");
    ProfileActivity.start(flirts);
    // The intent comes from the activity the main screen just started, so the profile screen opens
    // with whatever extras ProfileActivity.start put on it; reading it also takes it off the main
    // screen's queue of started activities.
    controller = Robolectric.buildActivity(ProfileActivity.class, shadowOf(flirts).getNextStartedActivity());
    return controller.setup().visible().get();
  }

  /**
   * Returns whichever fragment currently fills the content slot, which lets the tests tell which
   * tab is showing.
   */
  private static Fragment content(ProfileActivity profile) {
    // Fragment transactions and dialog shows are posted to the main looper; idling it first makes
    // them take effect before the lookup, which is why tests also call this just to settle the UI.
    shadowOf(Looper.getMainLooper()).idle();
    return profile.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
  }

  /**
   * Depth-first search that returns the first view passing the test and actually shown, or null
   * when none does. A view that passes the test but is hidden does not end the search, so its
   * children are still checked; the tests use this to find photo cells by their tag.
   */
  static View find(View v, Predicate<View> test) {
    if (test.test(v) && v.isShown()) {
      return v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = find(((ViewGroup) v).getChildAt(i), test);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The own profile as the server now answers it. */
  private static Profile onServer() throws Exception {
    // A one-slot array lets the anonymous listener hand its result out of the callback.
    final UserResponse[] reply = new UserResponse[1];
    MeetApp.getServerApi().getOwnProfile(new ApiListener() {
      public void onStart(ApiTask task) {}
      public void onProgress(ApiTask task, int current, int total) {}
      public void onError(ApiTask task, int code, String message) {}
      public void onError(ApiTask task, int code, int messageCode) {}
      // Only a success fills the slot, and both error callbacks do nothing, so the wait below ends
      // only once the server has answered.
      public void onSuccess(ApiTask task, ApiResponse response) { reply[0] = (UserResponse) response; }
      public void onFinished(ApiTask task) {}
    });
    waitFor("the own profile from the server", () -> reply[0] != null);
    return reply[0].getUser();
  }

  /** Opens the add-photo dialog from the info tab and answers its gallery pick with that picture; the preview shows. */
  private View pickFromGallery(ProfileActivity profile, Uri picked) {
    // The add-photo button lives on the info tab, so that tab is opened first.
    profile.findViewById(R.id.info_btn).performClick();
    content(profile).getView().findViewById(R.id.add_photo_btn).performClick();
    // Idled again so the dialog opened by the click is showing before it is looked up.
    content(profile);
    View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    dialog.findViewById(R.id.gallery_btn).performClick();
    Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    // The screen is paused and stopped before the result arrives and resumed after it, matching
    // what happens when the picker activity covers it.
    controller.pause().stop();
    shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    controller.restart().resume();
    // A visible preview group shows that the dialog accepted the picked picture.
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.preview_group).getVisibility());
    return dialog;
  }

  /** The gallery's media store: one picture, at path, 80x60 as stored and shot turned by 90 degrees. */
  public static class Gallery extends ContentProvider {
    String path;
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
      MatrixCursor c = new MatrixCursor(columns); // the picker asks for path, orientation, width, height
      // Every query returns this one row; the 90 makes the picker treat the 80x60 picture as
      // turned, so the test expects 60x80 afterwards.
      c.addRow(new Object[] {path, 90, 80, 60});
      return c;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String w, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
  }

  /**
   * Accepts the latest alert and idles the main looper so the work posted by its click runs before
   * the test goes on.
   */
  private static void confirm() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void hubSwitchesTabs() throws Exception {
    ProfileActivity profile = openProfile(0);
    // With no photos the photos tab is shown first and shows its empty view.
    assertTrue(content(profile) instanceof EditPhotosFragment);
    assertEquals(View.VISIBLE, profile.findViewById(R.id.empty).getVisibility());
    profile.findViewById(R.id.info_btn).performClick();
    assertTrue(content(profile) instanceof EditProfileFragment);
    // The tab button of the tab on screen is disabled.
    assertFalse(profile.findViewById(R.id.info_btn).isEnabled());
    profile.findViewById(R.id.gifts_btn).performClick();
    assertTrue(content(profile) instanceof ViewGiftsFragment);
    // Unlike the other tab buttons, this one starts a separate activity instead of swapping the
    // content fragment.
    profile.findViewById(R.id.enc_btn).performClick();
    assertEquals(WantDateListActivity.class.getName(),
        shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void editedProfileIsSavedAndSeenOnTheNextLoad() throws Exception {
    ProfileActivity profile = openProfile(1);
    View info = content(profile).getView();
    // The fields are filled only after the profile has loaded, otherwise the load would overwrite
    // the typed values.
    waitFor("the loaded profile", () -> info.findViewById(R.id.info_group).getVisibility() == View.VISIBLE);
    ((EditText) info.findViewById(R.id.name_edit)).setText("Olivia");
    ((EditText) info.findViewById(R.id.status_edit)).setText("At the sea");
    ((EditText) info.findViewById(R.id.height_edit)).setText("172");
    screenshot(profile, "own_edit");
    // Pausing the screen is what sends the edits; the wait then polls the server until the new
    // name appears, and the other fields are checked once it has.
    controller.pause();
    waitFor("the saved profile", () -> "Olivia".equals(onServer().getUserName()));
    Profile stored = onServer();
    assertEquals("At the sea", stored.getStatusText());
    assertEquals(172, stored.getHeight());

    ProfileActivity.start(profile);
    // A second profile screen loads from the server again, so the fields show what was stored, not
    // what was typed.
    ProfileActivity again = next(profile, ProfileActivity.class);
    View info2 = content(again).getView();
    waitFor("the reloaded profile", () -> info2.findViewById(R.id.info_group).getVisibility() == View.VISIBLE);
    assertEquals("Olivia", ((EditText) info2.findViewById(R.id.name_edit)).getText().toString());
    assertEquals("At the sea", ((EditText) info2.findViewById(R.id.status_edit)).getText().toString());
    assertEquals("172", ((EditText) info2.findViewById(R.id.height_edit)).getText().toString());
  }

  @Test
  public void ownPhotosSetMainAndRemove() throws Exception {
    ProfileActivity profile = openProfile(2);
    List<Image> photos = profile.userSession.getProfile().getPhotos();
    Image first = photos.get(0), second = photos.get(1);
    profile.findViewById(R.id.photos_btn).performClick();
    content(profile);
    // Photo cells carry their Image as the tag and are matched by reference, so the cell for the
    // second photo is found only after the grid has bound these same objects.
    waitFor("the photo cells", () -> find(profile.getWindow().getDecorView(), v -> v.getTag() == second) != null);
    find(profile.getWindow().getDecorView(), v -> v.getTag() == second).performClick();
    content(profile);
    screenshot(profile, "own_photos");
    find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v.getId() == R.id.set_main_btn).performClick();
    // Making a photo main moves it to the first position on the server; the session list is
    // reordered too, holding the same object.
    waitFor("the new main photo", () -> onServer().getPhotos().get(0).getId() == second.getId());
    assertSame(second, profile.userSession.getProfile().getPhotos().get(0));

    Thread.sleep(600);
    find(profile.getWindow().getDecorView(), v -> v.getTag() == first).performClick();
    content(profile);
    find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v.getId() == R.id.remove_btn).performClick();
    // After removal the server holds one photo and the removed photo's cell is gone from the grid.
    waitFor("the removed photo", () -> onServer().getPhotoCount() == 1);
    assertNull(find(profile.getWindow().getDecorView(), v -> v.getTag() == first));
  }

  @Test
  public void photoFromTheGalleryIsUploadedAndAppears() throws Exception {
    ProfileActivity profile = openProfile(0);
    File file = png("picked.png", 80, 60, 0xff3366cc);
    View dialog = pickFromGallery(profile, Uri.fromFile(file));
    // the upload waits until the photos tab that shows its progress is in (a fast reply could otherwise beat it)
    List<Runnable> held = new ArrayList<Runnable>();
    // Tasks handed to AsyncTask are only collected here, so the upload started by the click cannot
    // run yet.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    dialog.findViewById(R.id.upload_btn).performClick();

    // The upload switches the screen to the photos tab; the executor is then restored and the held
    // tasks run.
    assertTrue(content(profile) instanceof EditPhotosFragment);
    ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
    View root = profile.getWindow().getDecorView();
    // The finished upload's cell shows the under-moderation text.
    waitFor("the upload under review", () -> find(root, v -> v instanceof TextView
        && profile.getString(R.string.on_moderation).equals(((TextView) v).getText().toString())) != null);
    assertEquals(1, onServer().getPhotoCount());
    assertEquals(1, profile.userSession.getProfile().getPhotoCount());

    // shown again, the new photo's cell has its picture from the device until the profile reloads
    Image added = profile.userSession.getProfile().getPhotos().get(0);
    controller.pause().resume();
    // A width of zero means the cell is not laid out yet, so the check returns false and is polled
    // again.
    waitFor("the new photo's picture", () -> {
      View edit = find(root, v -> v.getTag() == added);
      View photo = edit == null ? null : ((View) edit.getParent()).findViewById(R.id.photo);
      if (photo == null || photo.getWidth() == 0) {
        return false;
      }
      Bitmap drawn = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
      photo.draw(new Canvas(drawn));
      // The photo is drawn into a bitmap and its middle pixel compared with the value the picture
      // file was made with, which shows the device's picture is displayed.
      return drawn.getPixel(photo.getWidth() / 2, photo.getHeight() / 2) == 0xff3366cc;
    });
  }

  @Test
  public void turnedPhotoFromTheGalleryLeavesTheOriginalAndReportsTheSavedTurnedSize() throws Exception {
    ProfileActivity profile = openProfile(0);
    File file = png("turned.png", 80, 60, 0);
    // Kept to prove that turning the picture never writes over the file the gallery points at.
    byte[] original = Files.readAllBytes(file.toPath());
    // The provider reports this file's path for any query, so the content URI below resolves to
    // it.
    Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY).path = file.getPath();
    pickFromGallery(profile, Uri.parse("content://media/external/images/media/7"));
    assertArrayEquals(original, Files.readAllBytes(file.toPath()));
    ImageInfo chosen = ((AddPhotoDialog) profile.getSupportFragmentManager().findFragmentByTag("addPhoto")).chosenPhoto;
    BitmapFactory.Options saved = new BitmapFactory.Options();
    saved.inJustDecodeBounds = true;
    // With inJustDecodeBounds only the size is read from the saved copy, no pixels.
    BitmapFactory.decodeFile(chosen.getPath(), saved);
    // 80x60 turned by 90 degrees gives 60x80; both the size the dialog reports and the size of the
    // file it saved must match that.
    assertEquals("60x80", chosen.getWidth() + "x" + chosen.getHeight());
    assertEquals("60x80", saved.outWidth + "x" + saved.outHeight);
  }

  @Test
  public void refusedUploadLeavesNoCellWaiting() throws Exception {
    ProfileActivity profile = openProfile(0);
    // A plain text file, so the picture check of the upload rejects it.
    File text = new File(profile.getCacheDir(), "note.txt");
    try (FileOutputStream out = new FileOutputStream(text)) {
      out.write("not a picture".getBytes("UTF-8"));
    }
    profile.uploadPhoto(Uri.fromFile(text));
    // The refused upload must leave the upload manager's list empty.
    waitFor("the refused upload dropped", () -> MeetApp.getPhotoUploadManager().getUris().isEmpty());
    controller.pause().resume();
    // After the screen is shown again the photos tab has no cell left for the upload and still
    // shows its empty view.
    assertEquals(View.VISIBLE, profile.findViewById(R.id.empty).getVisibility());
  }

  @Test
  public void tapOnAnUploadInTheHeaderOpensNoPhotoOfTheGrid() throws Exception {
    ProfileActivity profile = openProfile(1);
    Image photo = profile.userSession.getProfile().getPhotos().get(0);
    profile.findViewById(R.id.photos_btn).performClick();
    content(profile);
    // True once the existing photo's cell is on screen; checked again after the upload adds its
    // own cell.
    Callable<Boolean> photoShown = () -> find(profile.getWindow().getDecorView(), v -> v.getTag() == photo) != null;
    waitFor("the photo's cell", photoShown);
    File file = png("uploading.png", 80, 60, 0);
    List<Runnable> held = new ArrayList<Runnable>();
    // Holding the upload's tasks keeps it unfinished, so its cell stays in the list header while
    // the tap is made.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    profile.uploadPhoto(Uri.fromFile(file));
    content(profile);
    ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    waitFor("the photo's cell below the upload's", photoShown);
    ListView grid = (ListView) profile.findViewById(R.id.grid);
    View header = grid.getChildAt(0); // the upload's cell, above the row of the photo
    long t = SystemClock.uptimeMillis();
    // A down and an up 50 ms apart at x 60, half way down the header, form a tap on the upload's
    // cell and not on the photo row below it.
    grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, header.getHeight() / 2, 0));
    grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 60, header.getHeight() / 2, 0));
    // Half a second of main-looper time lets any click handling posted by the tap run before the
    // check.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertNull(shadowOf(profile).getNextStartedActivity());
    // The held upload is run afterwards so it does not stay queued.
    held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
  }

  @Test
  public void deletedAccountLeadsToTheEntryScreen() throws Exception {
    ProfileActivity profile = openProfile(0);
    shadowOf(profile).clickMenuItem(R.id.remove_profile);
    // Accepts the confirmation dialog that the menu item opens.
    confirm();
    assertEquals(LogRegActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    // Waits until the server has seen the removal and the saved login has been cleared.
    waitFor("the account removed", () -> server.hits("/app/rest/users/removeAccount") > 0
        && profile.app.getLogin().isEmpty());
    // Signing up again with the same address succeeds only because the account is gone; run is
    // read without bumping it, so this is the address openProfile used.
    signUp("own" + run + "@x.org", "secret2", "Olga", false);
  }
}
