/*
 * Exercises ServerApi, ApiTask and the image cache against the test server over real HTTP:
 * registration, login, profile reads, uploads, search paging, cached country lists, XML match
 * lists, long polling and error reporting. Every call goes through send, which hands a Reply
 * listener to the call and blocks until onFinished; ok and error then assert on the parsed
 * response. Calls through MeetApp's ServerApi share the app's HttpSession and its cookies, while
 * otherDevice gives a separate session so a second user can act without touching the first.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import com.sun.net.httpserver.HttpServer;
import com.talbevan.RecyclingBitmapDrawable;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.ChatMessage;
import com.talbevan.meet4u.server.EncounterMatch;
import com.talbevan.meet4u.server.ErrorCode;
import com.talbevan.meet4u.server.Gender;
import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.ServerApi;
import com.talbevan.meet4u.server.ServerMessage;
import com.talbevan.meet4u.server.Tag;
import com.talbevan.meet4u.server.auth.AppSettings;
import com.talbevan.meet4u.server.response.EventListResponse;
import com.talbevan.meet4u.server.response.LocationResponse;
import com.talbevan.meet4u.server.response.LoginResponse;
import com.talbevan.meet4u.server.response.MatchListResponse;
import com.talbevan.meet4u.server.response.RatingListResponse;
import com.talbevan.meet4u.server.response.UserResponse;
import com.talbevan.net.ApiListener;
import com.talbevan.net.ApiTask;
import com.talbevan.net.HttpSession;
import com.talbevan.net.SerializableCookie;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;

/** The network layer (ServerApi, ApiTask, UploadTask, CachedResponseTask, ImageCache) against the replacement server. */
public class NetworkLayerTest extends AppTestCase {
  /**
   * Counts up across every test in the run, so newLogin never repeats an address on the shared
   * server.
   */
  private static final AtomicInteger serial = new AtomicInteger();

  /** Records one task's callbacks. */
  static final class Reply implements ApiListener {
    ApiResponse response;
    int errorCode;
    boolean finished;

    @Override public void onStart(ApiTask task) {}
    @Override public void onProgress(ApiTask task, int current, int total) {}
    /**
     * Both overloads keep only the code. Transport and HTTP failures arrive here with a null
     * response, while server-side errors come as a response whose isError is true.
     */
    @Override public void onError(ApiTask task, int code, String message) { errorCode = code; }
    @Override public void onError(ApiTask task, int code, int messageCode) { errorCode = code; }
    @Override public void onSuccess(ApiTask task, ApiResponse r) { response = r; }
    @Override public void onFinished(ApiTask task) { finished = true; }
  }

  /**
   * Lets a lambda start any request with the given listener; an exception thrown while starting
   * propagates to the test.
   */
  interface Call {
    void run(ApiListener listener) throws Exception;
  }

  /**
   * Returns the Reply whether the call succeeded or failed; the caller decides what to assert.
   */
  private static Reply send(Call call) throws Exception {
    final Reply reply = new Reply();
    call.run(reply);
    waitFor("reply", () -> reply.finished);
    return reply;
  }

  @SuppressWarnings("unchecked")
  private static <T extends ApiResponse> T ok(Call call) throws Exception {
    Reply reply = send(call);
    assertNotNull("reply, HTTP error " + reply.errorCode, reply.response);
    assertFalse("error " + reply.response.getCode() + " " + reply.response.getMessage(), reply.response.isError());
    return (T) reply.response;
  }

  private static ErrorCode error(Call call) throws Exception {
    // A reply with no parsed response makes the next line throw NullPointerException instead of
    // failing the assertion.
    ApiResponse response = send(call).response;
    assertTrue("error expected", response.isError());
    return ErrorCode.fromCode(response.getCode());
  }

  private static String newLogin() {
    return "user" + serial.incrementAndGet() + "@net.test";
  }

  private static Date date(int year, int month, int day) {
    Calendar c = Calendar.getInstance();
    // clear() zeroes the time fields, so dates built twice compare equal.
    c.clear();
    // Calendar months start at 0, hence month - 1: date(1990, 3, 15) is midnight of 15 March 1990
    // in the default time zone.
    c.set(year, month - 1, day);
    return c.getTime();
  }

  private static AppSettings settings(boolean registering, String login, String password) {
    AppSettings settings = new AppSettings(registering);
    settings.setUsername(login);
    settings.setPassword(password);
    // Both register and loginReply build settings here, so login presents credentials made with
    // the same salt as at registration.
    settings.setSalt(app().getHashSecret());
    return settings;
  }

  /** Registers through the given ServerApi (its session then holds the new user's cookie). */
  private static Profile register(ServerApi api, String login, String name, Gender gender, Date birthday)
      throws Exception {
    // Every test user gets the password secret, which loginReply must repeat.
    AppSettings settings = settings(true, login, "secret");
    settings.setName(name);
    settings.setGender(gender);
    settings.setBirthday(birthday);
    LoginResponse response = ok(l -> api.register(settings, l));
    return response.getUser();
  }

  /** Logs in as LoginController does: the credentials as a JSON body on the app's session. */
  private static ApiResponse loginReply(String login, String password) throws Exception {
    // Bypasses ServerApi: posts the settings as JSON to the login URL on the app's shared session
    // and returns the raw response, error or not, without asserting.
    return send(l -> new ApiTask(l, new LoginResponse()).executeWithBody(MeetApp.getHttpSession(),
        ApiUrl.LOGIN_URL.toString(), settings(false, login, password).toJson().toString())).response;
  }

  private static ServerApi otherDevice() {
    // A fresh HttpSession starts with no cookies, so a user registered through it leaves the app's
    // session untouched.
    return new ServerApi(new HttpSession());
  }

  private static boolean hasSessionCookie() {
    // Looks for the server's MEETSID cookie among the app session's cookie strings.
    return Arrays.toString(MeetApp.getHttpSession().getCookieStrings()).contains("MEETSID=");
  }

  @Test
  public void registeredUserLogsInAndTheSessionCarriesOwnProfile() throws Exception {
    String login = newLogin();
    register(otherDevice(), login, "Anna", Gender.WOMAN, date(1990, 3, 15));
    // Registration went through another session, so the app's session still has no cookie.
    assertFalse(hasSessionCookie());

    LoginResponse loggedIn = (LoginResponse) loginReply(login, "secret");
    assertFalse(loggedIn.isError());
    assertEquals("Anna", loggedIn.getUser().getUserName());
    // A successful login is what puts the session cookie into the app's session.
    assertTrue(hasSessionCookie());

    ServerApi api = MeetApp.getServerApi();
    ok(l -> api.updateLocation(111, l));
    // The explicit cast tells ok which response type to return for the method reference.
    Profile own = ((UserResponse) ok(api::getOwnProfile)).getUser();
    assertEquals(loggedIn.getUser().getProfileId(), own.getProfileId());
    assertEquals("Anna", own.getUserName());
    assertEquals(Gender.WOMAN, own.getGender());
    assertEquals(date(1990, 3, 15), own.getBirthday());
    // The expected age is the number of whole years from the birthday to today.
    assertEquals(Period.between(LocalDate.of(1990, 3, 15), LocalDate.now()).getYears(), own.getAge());
    assertEquals("London", own.getLocation());

    // the cookies as saveSession stores them carry the session into a new HttpSession (a restart)
    HttpSession restarted = new HttpSession();
    // Copying the cookies into a new session is enough for the server to recognise the same user.
    restarted.setCookies(MeetApp.getHttpSession().getCookies());
    assertEquals("Anna", ((UserResponse) ok(new ServerApi(restarted)::getOwnProfile)).getUser().getUserName());
  }

  @Test
  public void ageCountsFromTheBirthdayItself() throws Exception {
    // Born exactly 30 years ago today, so the birthday is today and the age must already be 30,
    // not 29.
    LocalDate born = LocalDate.now().minusYears(30);
    Profile dina = register(otherDevice(), newLogin(), "Dina", Gender.WOMAN,
        date(born.getYear(), born.getMonthValue(), born.getDayOfMonth()));
    assertEquals(30, dina.getAge());
  }

  @Test
  public void uploadedPhotoComesBackInProfileAndDownloads() throws Exception {
    ServerApi api = MeetApp.getServerApi();
    register(api, newLogin(), "Boris", Gender.MAN, date(1985, 7, 1));
    File photo = png("photo.png", 120, 80, Color.RED);
    // a second stored cookie goes out beside the session's
    BasicClientCookie lang = new BasicClientCookie("lang", "en");
    lang.setDomain("127.0.0.1");
    lang.setPath("/");
    // The upload and profile read that follow only pass if the session cookie still goes out after
    // this call.
    MeetApp.getHttpSession().setCookies(Arrays.asList(SerializableCookie.fromCookie(lang)));

    ok(l -> api.uploadPhoto(Uri.fromFile(photo), l));
    Profile own = ((UserResponse) ok(api::getOwnProfile)).getUser();
    assertEquals(1, own.getPhotos().size());
    String url = own.getPhotos().get(0).getUrl();
    // With one photo, that photo is also the big avatar.
    assertEquals(url, own.getBigAvatarUrl());

    ImageView view = new ImageView(app());
    ImageCache cache = MeetApp.getImageCache();
    // Loads asynchronously into view; the test waits until the cache holds the drawable.
    cache.load(url, view, false);
    waitFor("download of " + url, () -> cache.get(url) != null);
    RecyclingBitmapDrawable drawable = cache.get(url);
    assertEquals(120, drawable.getIntrinsicWidth());
    assertEquals(80, drawable.getIntrinsicHeight());
    // Drawing into a fresh bitmap and sampling its centre checks the decoded pixels, not only the
    // size.
    Bitmap shown = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
    drawable.setBounds(0, 0, 120, 80);
    drawable.draw(new Canvas(shown));
    assertEquals(Color.RED, shown.getPixel(60, 40));
    // The drawable is the one set on the view the load was made for.
    assertEquals(drawable, view.getDrawable());

    // a link whose load failed is loaded anew when it is asked for again
    String late = Uri.fromFile(new File(app().getCacheDir(), "late.png")).toString();
    // The file does not exist yet, so this first load fails; settle lets it finish before the file
    // is written.
    cache.load(late, view, false);
    settle();
    png("late.png", 10, 10, Color.BLUE);
    cache.load(late, view, false);
    waitFor("the image once its file is there", () -> cache.get(late) != null);
  }

  @Test
  public void searchReturnsStoredUsersAsProfilesPageByPage() throws Exception {
    // a birth date no other test uses, so the age filter isolates this test's users
    Date born = date(1941, 6, 1);
    int age = Period.between(LocalDate.of(1941, 6, 1), LocalDate.now()).getYears();
    ServerApi api = MeetApp.getServerApi();
    Profile vera = register(api, newLogin(), "Vera", Gender.WOMAN, born);
    ok(l -> api.uploadPhoto(Uri.fromFile(png("vera.png", 64, 64, Color.BLUE)), l));
    ok(l -> api.updateLocation(111, l));
    register(otherDevice(), newLogin(), "Galina", Gender.WOMAN, born);
    register(otherDevice(), newLogin(), "Ivan", Gender.MAN, born);
    // Registering through api again makes api's session belong to the fourth user, and the search
    // runs as that user.
    register(api, newLogin(), "Pyotr", Gender.MAN, born);

    SearchPreferences prefs = new SearchPreferences();
    prefs.setGender(Gender.MAN);
    prefs.setInterested(Gender.WOMAN);
    prefs.setAgeFrom(age);
    prefs.setAgeTo(age);
    // Offset 0 and up to 20 results; among the users with this birth date only the two women
    // match, so the total is 2.
    RatingListResponse all = ok(l -> api.searchProfiles(prefs, 0, 20, l));
    assertEquals(2, all.getTotal());
    List<String> names = new ArrayList<>();
    Profile found = null;
    for (Profile p : all.getItems()) {
      names.add(p.getUserName());
      assertEquals(Gender.WOMAN, p.getGender());
      assertEquals(age, p.getAge());
      if (p.getProfileId() == vera.getProfileId()) {
        found = p;
      }
    }
    assertTrue(names.toString(), names.containsAll(Arrays.asList("Vera", "Galina")));
    assertEquals("London", found.getLocation());
    // The avatar URL points into the test server's media path because Vera's account uploaded a
    // photo.
    assertTrue(found.getAvatarUrl(), found.getAvatarUrl().startsWith(server.baseUrl() + "/app/media/"));

    // the offset becomes a page: offset 1 with 1 per page is the second user, total still counts all
    RatingListResponse second = ok(l -> api.searchProfiles(prefs, 1, 1, l));
    assertEquals(2, second.getTotal());
    assertEquals(1, second.getItems().size());
    // The second page's single user is the second name of the full list, so both requests order
    // results alike.
    assertEquals(names.get(1), second.getItems().get(0).getUserName());
  }

  @Test
  public void countriesAreServedFromTheCacheUntilTheirVersionChanges() throws Exception {
    ServerApi api = MeetApp.getServerApi();
    String path = "/app/rest/location/getCountries";
    // Hits are counted relative to before, since other tests may have fetched countries already.
    int before = server.hits(path);

    LocationResponse first = ok(l -> api.getLocCountries("v1", "json_countries", l));
    LocationResponse cached = ok(l -> api.getLocCountries("v1", "json_countries", l));
    // The second call with the same version was answered from the cache, so the server saw only
    // one more hit.
    assertEquals(before + 1, server.hits(path));
    Tag uk = first.getCountries().get(0);
    assertEquals("United Kingdom", uk.getName());
    assertEquals(first.getCountries().size(), cached.getCountries().size());
    assertEquals(uk.getId(), cached.getCountries().get(0).getId());

    // A new version string bypasses the cache and reaches the server.
    ok(l -> api.getLocCountries("v2", "json_countries", l));
    assertEquals(before + 2, server.hits(path));
  }

  @Test
  public void xmlReplyParsesIntoTheMatchList() throws Exception {
    ServerApi other = otherDevice();
    Profile kate = register(other, newLogin(), "Kate", Gender.WOMAN, date(1992, 1, 20));
    ServerApi api = MeetApp.getServerApi();
    Profile oleg = register(api, newLogin(), "Oleg", Gender.MAN, date(1991, 5, 5));
    ok(l -> other.voteWantDate(oleg.getProfileId(), "yes", l));
    // Both users vote yes for each other, which makes exactly one match.
    ok(l -> api.voteWantDate(kate.getProfileId(), "yes", l));

    // This endpoint answers in XML; the parsed list holds one item and has no further page.
    MatchListResponse matches = ok(l -> api.getWantDateMatches(0, 20, l));
    assertEquals(1, matches.getTotal());
    assertEquals(1, matches.getItems().size());
    assertFalse(matches.hasNext());
    EncounterMatch match = matches.getItems().get(0);
    assertTrue(match.getMatchId() > 0);
    assertNotNull(match.getDate());
  }

  @Test
  public void longPollDeliversAnEventFromAnotherUser() throws Exception {
    ServerApi api = MeetApp.getServerApi();
    Profile lena = register(api, newLogin(), "Lena", Gender.WOMAN, date(1993, 2, 2));
    ServerApi other = otherDevice();
    register(other, newLogin(), "Max", Gender.MAN, date(1990, 9, 9));

    Reply poll = new Reply();
    // Starts the long poll on the app's session without waiting; it stays open until an event
    // arrives.
    new ApiTask(poll, new EventListResponse()).postXml(MeetApp.getHttpSession(), ApiUrl.LONG_POLL_URL.toString());
    // Gives the request time to reach the server and the looper a chance to deliver any early
    // reply, so the not-finished check means something.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse("the poll waits for an event", poll.finished);
    // A chat message from the other user is the event that should release the poll.
    ok(l -> other.sendChatMessage(lena.getProfileId(), new ChatMessage("Hello Lena"), -1, l));
    waitFor("poll reply", () -> poll.finished);

    ServerMessage message = null;
    // The reply may hold several events; the last new-message event is kept.
    for (ServerMessage m : ((EventListResponse) poll.response).getEvents()) {
      if (m.isNewMessage()) {
        message = m;
      }
    }
    assertNotNull(message);
    assertEquals("Hello Lena", message.getMessage().getText());
    assertEquals("Max", message.getContact().getUserName());
  }

  @Test
  public void serverErrorsArriveAsErrorCodesInEveryReplyForm() throws Exception {
    ServerApi api = MeetApp.getServerApi();
    // form post, JSON reply, no session cookie yet
    assertEquals(ErrorCode.NO_SESSION, error(api::getOwnProfile));

    String login = newLogin();
    register(api, login, "Nina", Gender.WOMAN, date(1988, 8, 8));
    // JSON body (login)
    assertEquals(ErrorCode.AUTH_PASSWORD_FAIL, ErrorCode.fromCode(loginReply(login, "wrong").getCode()));
    // multipart upload
    File text = new File(app().getCacheDir(), "note.txt");
    try (FileOutputStream out = new FileOutputStream(text)) {
      out.write("not a picture".getBytes("UTF-8"));
    }
    assertEquals(ErrorCode.UPLOAD_NOT_IMAGE, error(l -> api.uploadPhoto(Uri.fromFile(text), l)));
    // XML reply
    assertEquals(ErrorCode.SERVICE_NOT_PAID, error(l -> api.getWantDateLikes(0, 20, l)));
  }

  @Test
  public void transportFailuresArriveAsHttpErrors() throws Exception {
    // No media has this id, so the server answers 404 and no response is parsed.
    String missing = server.baseUrl() + "/app/media/987654321";
    Reply notFound = send(l -> new ApiTask(l, new ApiResponse()).execute(MeetApp.getHttpSession(), missing));
    assertEquals(404, notFound.errorCode);
    assertNull(notFound.response);

    int closedPort;
    // Binding port 0 finds a free port; once the socket is closed, connections to it are refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    String unreachable = "http://127.0.0.1:" + closedPort + "/app/rest/search";
    Reply refused = send(l -> new ApiTask(l, new ApiResponse()).execute(MeetApp.getHttpSession(), unreachable));
    // A refused connection has no HTTP status; the test expects -2 as the code instead.
    assertEquals(-2, refused.errorCode);

    // a reply without a body (204 No Content) arrives as its status
    HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    empty.createContext("/", x -> {
      // A length of -1 sends the headers only, with no body.
      x.sendResponseHeaders(204, -1);
      x.close();
    });
    empty.start();
    String noContent = "http://127.0.0.1:" + empty.getAddress().getPort() + "/app/rest/search";
    Reply none = send(l -> new ApiTask(l, new ApiResponse()).execute(MeetApp.getHttpSession(), noContent));
    // The server is stopped right after the reply to free its port; the assertion reads the code
    // stored earlier.
    empty.stop(0);
    // A 204 is not parsed as a response and reaches onError with its status as the code.
    assertEquals(204, none.errorCode);
  }
}
