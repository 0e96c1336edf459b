/*
 * Starts the splash screen under Robolectric and waits for it to launch its successor. It then
 * checks that, with no saved login, this is the log-in and registration screen, and takes
 * screenshots of both.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The program's start: the splash screen, then with no saved login the entry screen with members' photos. */
public class StartTest extends AppTestCase {
  @Test
  public void splashLeadsToEntryScreen() throws Exception {
    LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().visible().get();
    screenshot(logo, "01_logo");
    // Uses peek, which leaves the intent on the queue, so next() can still take it two lines
    // below.
    waitFor("the entry screen to be started", () -> shadowOf(logo).peekNextStartedActivity() != null);
    Intent intent = shadowOf(logo).peekNextStartedActivity();
    assertEquals(LogRegActivity.class.getName(), intent.getComponent().getClassName());
    LogRegActivity entry = next(logo, LogRegActivity.class);
    screenshot(entry, "02_log_reg");
  }
}
