/*
 * Shared harness for the app tests. One in-process server is started per test class, and its base
 * URL goes into a system property before the app is created. Helpers drive the main looper until
 * conditions hold, walk activities through their started intents, and take screenshots. Other
 * users are created and made to act through raw HTTP calls to the server, so their actions reach
 * the app under test over its own long poll. After each test, settle drains background work so
 * that replies cannot leak into the next test.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Gender;
import com.talbevan.meet4u.server.ServerApi;
import com.talbevan.meet4u.server.auth.AppSettings;
import com.talbevan.net.ApiListener;
import com.talbevan.net.ApiTask;
import com.talbevan.net.HttpSession;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import org.json.JSONObject;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.MeetServer;

/**
 * Base of the job tests: the replacement server runs in-process on a free port and the app is pointed at it through
 * the system property meet4u.baseUrl before MeetApp is created.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {
  /**
   * Static, so every test in a class shares one server and its data. Hit counters and users
   * therefore carry over between tests.
   */
  protected static MeetServer server;

  @BeforeClass
  public static void startServer() {
    // a spinner reports a new selection once, from its layout, as on a device (Robolectric's shadow also reports it
    // at once from setSelection, which made every location level load twice)
    System.setProperty("robolectric.useRealSpinnerSelection", "true");
    // Port 0 lets the server pick any free port; baseUrl then reports the real one.
    server = MeetServer.start(0);
    System.setProperty("meet4u.baseUrl", server.baseUrl());
  }

  /**
   * Ends this test's long poll and lets its requests in flight reach this test's screens, so that no late reply lands
   * in the next test's app.
   */
  @After
  public void settle() throws Exception {
    // Closing the server's client connections ends the app's open long poll first, so the wait
    // below can ever see the pool empty.
    server.closeClients();
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    long end = System.currentTimeMillis() + 30000;
    // Requires five checks in a row, about 20 ms apart, with no active task and an empty executor
    // queue; any busy check resets quiet to 0. After 30 seconds the loop gives up quietly instead
    // of failing the test.
    for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; Thread.sleep(20)) {
      // Idling the main looper first lets finished tasks deliver their results, and those results
      // may start new tasks that the check then sees.
      shadowOf(Looper.getMainLooper()).idle();
      quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
    }
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  /** Runs the main looper until the condition holds (background tasks post their results to it), or fails. */
  protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    // The 60-second limit covers slow server round trips. Each pass idles the looper, tests the
    // condition, then sleeps 20 ms.
    long end = System.currentTimeMillis() + 60000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  /** The activity the app started last, created and resumed. */
  @SuppressWarnings("unchecked")
  protected static <T extends Activity> T next(Activity from, Class<T> type) {
    // getNextStartedActivity consumes the intent, so a second call sees the activity started after
    // it. A wrong or missing intent fails the test with that intent in the message.
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertTrue("started " + type.getSimpleName() + ": " + intent,
        intent != null && type.getName().equals(intent.getComponent().getClassName()));
    // Builds the activity from the very intent the app started, so its extras reach onCreate, then
    // brings it to resumed and visible.
    return Robolectric.buildActivity(type, intent).setup().visible().get();
  }

  /** Writes a PNG of the activity's window to target/screenshots and prints the screen's name. */
  protected static File screenshot(Activity activity, String name) throws Exception {
    // Idling first runs pending layout and posted updates, so the bitmap shows the settled screen.
    // The decor view must already have a size, which visible activities get.
    shadowOf(Looper.getMainLooper()).idle();
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The screenshot.dir system property overrides the folder; it is created when missing and
    // same-named files are overwritten.
    File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
    dir.mkdirs();
    File png = new File(dir, name + ".png");
    try (OutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen: " + activity.getClass().getSimpleName() + " -> " + png);
    return png;
  }

  /** A PNG of one colour in the app's cache directory. */
  protected static File png(String name, int width, int height, int color) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    // Written to the app's cache directory under the given name, so a second call with that name
    // replaces the file.
    File file = new File(app().getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  /** Creates an account through the app's own registration call (own cookie store: the app stays logged out). */
  protected static void signUp(String email, String password, String name, boolean male) throws Exception {
    // A separate HttpSession for the registration call keeps its cookies away from the app's own
    // session.
    AppSettings settings = new AppSettings(true);
    settings.setUsername(email);
    settings.setPassword(password);
    settings.setName(name);
    settings.setGender(male ? Gender.MAN : Gender.WOMAN);
    settings.setBirthday(new GregorianCalendar(1990, 0, 1).getTime());
    // The salt comes from the app's hash secret, so the password is prepared as the app's own
    // login would prepare it.
    settings.setSalt(app().getHashSecret());
    final ApiResponse[] reply = new ApiResponse[1];
    final String[] failure = new String[1];
    new ServerApi(new HttpSession()).register(settings, new ApiListener() {
      public void onStart(ApiTask task) {}
      public void onProgress(ApiTask task, int current, int total) {}
      // Both onError overloads record a failure. The wait below ends on either a reply or a
      // failure, and the assertion then reports the one that arrived.
      public void onError(ApiTask task, int code, String message) { failure[0] = code + " " + message; }
      public void onError(ApiTask task, int code, int messageCode) { failure[0] = code + " #" + messageCode; }
      public void onSuccess(ApiTask task, ApiResponse response) { reply[0] = response; }
      public void onFinished(ApiTask task) {}
    });
    waitFor("registration of " + email, () -> reply[0] != null || failure[0] != null);
    assertTrue("registered " + email + ": " + failure[0] + (reply[0] == null ? "" : reply[0].getMessage()),
        reply[0] != null && !reply[0].isError());
  }

  /** Logs in on LoginActivity as a user would (passing SelectLocationActivity if it opens); returns the main screen. */
  protected static FlirtsActivity logIn(String email, String password) throws Exception {
    // Goes through the real login screen, so the app's own session is the one that gets logged in.
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
    ((EditText) login.findViewById(R.id.email_edit)).setText(email);
    ((EditText) login.findViewById(R.id.passw_edit)).setText(password);
    login.findViewById(R.id.authorize_btn).performClick();
    return mainScreen(login);
  }

  /** The main screen a login started from this screen leads to, passing SelectLocationActivity if it opens. */
  protected static FlirtsActivity mainScreen(Activity from) throws Exception {
    // peek leaves the intent in place, so the branch below can look at the target and next can
    // still consume it.
    waitFor("the screen after login", () -> shadowOf(from).peekNextStartedActivity() != null);
    Intent started = shadowOf(from).peekNextStartedActivity();
    if (!SelectLocationActivity.class.getName().equals(started.getComponent().getClassName())) {
      return next(from, FlirtsActivity.class);
    }
    SelectLocationActivity select = next(from, SelectLocationActivity.class);
    // Country, state and city are chosen in order, because each list appears only after the level
    // above has loaded. The test waits until the spinner's parent is visible and has an adapter.
    for (int id : new int[] {R.id.country, R.id.state, R.id.city}) {
      Spinner spinner = (Spinner) select.findViewById(id);
      waitFor("a choice in the location list", () -> ((View) spinner.getParent()).getVisibility() == View.VISIBLE
          && spinner.getAdapter() != null);
      // Index 1 is chosen when the list has more than one entry, otherwise index 0; the idle that
      // follows lets the selection start loading the next level.
      spinner.setSelection(spinner.getAdapter().getCount() > 1 ? 1 : 0);
      shadowOf(Looper.getMainLooper()).idle();
    }
    select.findViewById(R.id.done_btn).performClick();
    waitFor("the main screen after the location", () -> shadowOf(select).peekNextStartedActivity() != null);
    return next(select, FlirtsActivity.class);
  }

  /** Registers another user through the server's HTTP API, with an uploaded photo if asked; returns the user id. */
  protected static long seedUser(String email, String name, boolean male, boolean withPhoto) throws Exception {
    return seedUser(email, name, male, withPhoto ? 1 : 0);
  }

  /** As above, with that many uploaded photos (each of its own colour). */
  protected static long seedUser(String email, String name, boolean male, int photos) throws Exception {
    // Seeded users all get the password "secret1", which asUser relies on when it logs them in
    // later.
    String reg = new JSONObject().put("reg", new JSONObject().put("login", email).put("password", "secret1")
        .put("name", name).put("gender", male ? "male" : "female").put("birthday", "1992-05-17")).toString();
    HttpURLConnection c = post("/app/rest/users/registration", "application/json", null, reg.getBytes(StandardCharsets.UTF_8));
    // Only the part before the first ";" is kept, which gives "NAME=value" without the cookie's
    // attributes, the form that post sends back.
    String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
    JSONObject reply = new JSONObject(read(c));
    assertTrue("seeded " + email + ": " + reply, reply.getInt("code") == 0);
    for (int i = 0; i < photos; i++) {
      Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
      // The alpha is fixed at full opacity, and the low 24 bits vary with the email and the photo
      // index, so each user's photos get different colours.
      bitmap.eraseColor(0xff000000 | ((email.hashCode() + i * 0x3f1f7) & 0xffffff));
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
      // The boundary includes nanoTime so it will not appear inside the PNG bytes; the body opens
      // with "--" plus the boundary and closes with the boundary plus "--".
      String b = "----seed" + System.nanoTime();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo.png\"\r\n"
          + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      body.write(png.toByteArray());
      body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
      JSONObject up = new JSONObject(read(post("/app/upload/image", "multipart/form-data; boundary=" + b, cookie,
          body.toByteArray())));
      assertTrue("photo of " + email + ": " + up, up.getInt("code") == 0);
    }
    // The user id comes from the registration reply, not from the uploads.
    return reply.getJSONObject("user").getLong("@userId");
  }

  /** POSTs a body to the replacement server (cookie: "NAME=value" or null); read the reply with read(c). */
  protected static HttpURLConnection post(String path, String type, String cookie, byte[] body) throws Exception {
    // The request goes out when the caller first reads the reply through read or getHeaderField;
    // the caller owns the connection.
    HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", type);
    c.setRequestProperty("Accept", "application/json");
    if (cookie != null) {
      c.setRequestProperty("Cookie", cookie);
    }
    // Setting doOutput beforehand is what allows getOutputStream. Closing the stream ends the body
    // before any reply is read.
    try (OutputStream out = c.getOutputStream()) {
      out.write(body);
    }
    return c;
  }

  protected static String read(HttpURLConnection c) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // HttpURLConnection throws from getInputStream on an error status, so a failing call fails the
    // test instead of returning an error body.
    try (InputStream in = c.getInputStream()) {
      byte[] buf = new byte[8192];
      // The loop ends when read returns -1; with an 8 KB buffer, a read never returns 0.
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
    }
    return out.toString("UTF-8");
  }

  /**
   * Keyed by base URL plus email, so a new server on another port makes each user log in again,
   * while within one server a login is done only once.
   */
  private static final java.util.Map<String, String> cookies = new java.util.HashMap<String, String>();

  /**
   * Makes a request as another (seeded) user from that user's own device: logs in once with password "secret1", then
   * posts the params (name, value, ...) as a form; returns the reply.
   */
  protected static JSONObject asUser(String email, String path, String... params) throws Exception {
    // The key format must match the lookup in asUserFile.
    String key = server.baseUrl() + " " + email;
    if (!cookies.containsKey(key)) {
      String login = new JSONObject().put("user", new JSONObject().put("login", email).put("password", "secret1")).toString();
      HttpURLConnection c = post("/app/rest/users/login", "application/json", null, login.getBytes(StandardCharsets.UTF_8));
      cookies.put(key, c.getHeaderField("Set-Cookie").split(";")[0]);
      read(c);
    }
    StringBuilder form = new StringBuilder();
    // Parameters pair up as name, value. An odd last name is ignored because i + 1 must stay below
    // the length. For example, ("contactId", "42", "message", "Hi there") becomes
    // contactId=42&message=Hi+there.
    for (int i = 0; i + 1 < params.length; i += 2) {
      form.append(i == 0 ? "" : "&").append(java.net.URLEncoder.encode(params[i], "UTF-8")).append('=')
          .append(java.net.URLEncoder.encode(params[i + 1], "UTF-8"));
    }
    return new JSONObject(read(post(path, "application/x-www-form-urlencoded", cookies.get(key),
        form.toString().getBytes(StandardCharsets.UTF_8))));
  }

  /** Like asUser, but posts the params and one file (field "file") as multipart/form-data. */
  protected static JSONObject asUserFile(String email, String path, String mime, byte[] file, String... params)
      throws Exception {
    // Called only to make sure the user's cookie is in the map; its reply is thrown away.
    asUser(email, "/app/rest/money/getBalance"); // logs in once
    String b = "----file" + System.nanoTime();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Unlike asUser, field values are written into the body as they are, without URL encoding.
    for (int i = 0; i + 1 < params.length; i += 2) {
      body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + params[i] + "\"\r\n\r\n" + params[i + 1]
          + "\r\n").getBytes(StandardCharsets.UTF_8));
    }
    body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"file\"\r\nContent-Type: "
        + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    body.write(file);
    body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return new JSONObject(read(post(path, "multipart/form-data; boundary=" + b, cookies.get(server.baseUrl() + " " + email),
        body.toByteArray())));
  }

  protected static MeetApp app() {
    // The application built from the test manifest is MeetApp; the cast fails otherwise.
    return (MeetApp) RuntimeEnvironment.getApplication();
  }
}
