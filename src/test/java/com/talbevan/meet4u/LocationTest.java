/*
 * Checks the three ways a user's location is set: picking country, region and city after login,
 * picking a city for searching only from the search settings dialog, and sending the device's
 * position. The pick helper fills SelectLocationActivity's three spinners in order, waiting for
 * each list to become visible and get its adapter before choosing, then presses Done.
 * storedLocation logs in as the user over REST and reads the server's saved search location, so
 * the tests assert what was stored rather than only what is on screen. The last test covers the
 * dialog offered when no location provider is on.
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
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Choosing a city by hand (after login and from the search settings) and sending the device's position. */
public class LocationTest extends AppTestCase {

  /** Picks the entries named in the three location lists, each once its list has arrived, and presses Done. */
  private static void pick(SelectLocationActivity screen, String country, String region, String city) throws Exception {
    // The two arrays run in parallel: each name is looked up in the spinner with the same index.
    String[] names = {country, region, city};
    int[] ids = {R.id.country, R.id.state, R.id.city};
    for (int i = 0; i < 3; i++) {
      Spinner spinner = (Spinner) screen.findViewById(ids[i]);
      // A list counts as in only when its row is visible and its adapter is set, since the lists
      // fill in one after another.
      waitFor("the list " + names[i] + " is in", () -> ((View) spinner.getParent()).getVisibility() == View.VISIBLE
          && spinner.getAdapter() != null);
      int position = -1;
      // The loop keeps the last matching entry, and position stays -1 if the name is not offered.
      for (int p = 0; p < spinner.getAdapter().getCount(); p++) {
        if (names[i].equals(spinner.getAdapter().getItem(p).toString())) {
          position = p;
        }
      }
      // Requiring a position above zero makes a name found only at index 0 fail just like a
      // missing one.
      assertTrue(names[i] + " offered", position > 0);
      spinner.setSelection(position);
      // Idling lets the selection listener run, which is what brings in the next list.
      shadowOf(Looper.getMainLooper()).idle();
    }
    screen.findViewById(R.id.done_btn).performClick();
  }

  /** The server's own view of the user: the location its login reply names. */
  private static JSONObject storedLocation(String email) throws Exception {
    // The login reply names the user's stored search location under searchLocation, which the
    // asserts read fields from.
    return asUser(email, "/app/rest/users/login").getJSONObject("searchLocation");
  }

  private static LoginActivity typeLogin(String email) {
    // The login screen is filled with the given email and the fixed password used by every sign-up
    // in this class.
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
    ((EditText) login.findViewById(R.id.email_edit)).setText(email);
    ((EditText) login.findViewById(R.id.passw_edit)).setText("secret1");
    return login;
  }

  @Test
  public void cityChosenAfterLoginIsStoredAndMainScreenOpens() throws Exception {
    signUp("pick@example.org", "secret1", "Picker", true);
    LoginActivity login = typeLogin("pick@example.org");
    login.findViewById(R.id.authorize_btn).performClick();
    // With no known position, pressing login leads to the location picker instead of the main
    // screen.
    waitFor("the location screen", () -> shadowOf(login).peekNextStartedActivity() != null);
    SelectLocationActivity select = next(login, SelectLocationActivity.class);
    pick(select, "United Kingdom", "Scotland", "Glasgow");
    screenshot(select, "location_chosen");
    waitFor("the main screen", () -> shadowOf(select).peekNextStartedActivity() != null);
    next(select, FlirtsActivity.class);
    // The picker finishes itself once it has opened the main screen.
    assertTrue(select.isFinishing());
    JSONObject stored = storedLocation("pick@example.org");
    assertEquals("Glasgow", stored.getString("@cityName"));
    assertEquals("Scotland", stored.getString("@regionName"));
  }

  @Test
  public void searchSettingsTakeTheCityChosenInReturnMode() throws Exception {
    signUp("find@example.org", "secret1", "Finder", true);
    FlirtsActivity main = logIn("find@example.org", "secret1");
    shadowOf(main).clickMenuItem(R.id.search);
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment settings = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("search");
    Dialog dialog = settings.getDialog();
    // Searching in a city is chosen first, then change_location starts the picker for a result.
    dialog.findViewById(R.id.search_in_city).performClick();
    dialog.findViewById(R.id.change_location).performClick();

    // Peeking keeps the request intent, which receiveResult needs to route the result back to the
    // dialog.
    Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
    assertEquals(SelectLocationActivity.class.getName(), request.getComponent().getClassName());
    // Built from the request intent, the picker runs in return mode and finishes with a result
    // instead of opening the main screen.
    SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class, request).setup().get();
    pick(select, "United States", "California", "San Francisco");
    assertTrue(select.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
    // Handing the picker's result back to the main screen fills the dialog's location field.
    shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
    assertEquals("San Francisco", ((TextView) dialog.findViewById(R.id.location)).getText().toString());

    // Pressing search saves the settings to preferences named after the profile id, so each user
    // keeps separate search settings.
    dialog.findViewById(R.id.search_btn).performClick();
    long id = app().getUserSession().getProfile().getProfileId();
    SharedPreferences prefs = app().getSharedPreferences("Search_" + id, Context.MODE_PRIVATE);
    assertTrue(prefs.getBoolean("searchNearLocation", false));
    assertEquals(212, prefs.getLong("snlCityId", -1));
    assertEquals("California", prefs.getString("snlStateName", null));
    // Counting searches first lets the wait prove a new search ran on the restarted main screen.
    int searches = server.hits("/app/rest/search");
    next(main, FlirtsActivity.class);
    waitFor("the search to run again", () -> server.hits("/app/rest/search") > searches);
    // The city picked for searching is kept in local settings only; the server's stored own
    // location keeps its earlier city.
    assertEquals("the own city stays", "London", storedLocation("find@example.org").getString("@cityName"));
  }

  @Test
  public void devicePositionIsSentAndSkipsThePicker() throws Exception {
    signUp("gps@example.org", "secret1", "Walker", false);
    LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    ShadowLocationManager shadow = shadowOf(manager);
    // GPS is on and has a known position a minute old with 500 m accuracy, so the app has a
    // position before any fix arrives.
    shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Location known = new Location(LocationManager.GPS_PROVIDER);
    known.setLatitude(53.48);
    known.setLongitude(-2.24);
    known.setAccuracy(500);
    known.setTime(System.currentTimeMillis() - 60000);
    shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
    LoginActivity login = typeLogin("gps@example.org");
    // While a provider is on, the login screen shows no dialog offering location settings.
    assertNull("no dialog while a provider is on", ShadowAlertDialog.getLatestAlertDialog());
    // Creating the login screen takes the last known position as the app's location.
    assertEquals("the last known position is kept", known, app().getLocation());
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(53.47);
    fix.setLongitude(-2.25);
    fix.setAccuracy(20);
    fix.setTime(System.currentTimeMillis());
    // A newer fix with 20 m accuracy is delivered; the assert only checks a location is still
    // held.
    shadow.simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull("the fix is kept", app().getLocation());

    // With a position known, login goes straight to the main screen, skipping the picker.
    login.findViewById(R.id.authorize_btn).performClick();
    waitFor("the screen after login", () -> shadowOf(login).peekNextStartedActivity() != null);
    next(login, FlirtsActivity.class);
    // The position is sent after login, so the server is polled until its stored search location
    // names the city found for those coordinates; optJSONObject returns null while none is stored.
    waitFor("the position to reach the server", () -> {
      JSONObject stored = asUser("gps@example.org", "/app/rest/users/login").optJSONObject("searchLocation");
      return stored != null && "Manchester".equals(stored.getString("@cityName"));
    });
  }

  @Test
  public void noLocationProviderOffersTheSettings() throws Exception {
    LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    // With both providers off, the app cannot get a position by itself.
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
    // The dialog is shown as soon as the login screen is created.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(dialog);
    assertTrue(dialog.isShowing());
    assertEquals(login.getString(R.string.no_gps_title), shadowOf(dialog).getTitle().toString());
    // The positive button opens the system location settings and closes the dialog.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());
    assertFalse(dialog.isShowing());
  }
}
