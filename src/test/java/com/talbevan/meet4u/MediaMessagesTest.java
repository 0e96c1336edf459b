/*
 * Drives the chat screen's media features end to end under Robolectric: drawing a picture,
 * recording voice and video messages, and playing received ones. Each test opens a chat after the
 * contact has written, taps the fragment's buttons, and replays any activity started for a result
 * through returnWith. It then confirms the send dialog and checks the server's copy by downloading
 * the attachment URL of the contact's newest message. Shadows stand in for the camera, recorder
 * and media player, and the main looper is idled explicitly so posted work and dialogs appear.
 * Small local HTTP servers imitate downloads that break off.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import com.talbevan.meet4u.server.Sound;
import com.talbevan.meet4u.server.Video;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

public class MediaMessagesTest extends ChatTestCase {
  /**
   * Written into the output files in place of real recordings; every uploaded or downloaded
   * attachment is compared against these exact bytes.
   */
  private static final byte[] CLIP = "not really an mp4, but the bytes the recorder wrote".getBytes();

  /**
   * Runs before every test and declares both features present; the tests then expect the audio and
   * video buttons to be visible.
   */
  @Before
  public void deviceHasCameraAndMicrophone() {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
  }

  /**
   * Advances the main looper's clock by ms and runs everything due by then, so delayed posts such
   * as the release delay in hold fire without waiting real time.
   */
  private static void idleFor(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /**
   * Reads the whole body at url to fetch what the server stored for an attachment; any I/O failure
   * propagates and fails the test.
   */
  private static byte[] download(String url) throws Exception {
    try (InputStream in = new URL(url).openStream()) {
      return in.readAllBytes();
    }
  }

  /**
   * Idles first so a dialog posted by the previous step exists, asserts its text, presses the
   * positive button, then idles again so the work the click posts gets to run.
   */
  private static void clickYes(String message) {
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(message, shadowOf(ask).getMessage().toString());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits until Olga has a newest message of the type, and returns it. */
  private JSONObject olgasNewest(ChatFragment chat, String type) throws Exception {
    // The adapter's last item gets a date once the send has gone through, so waiting on it avoids
    // reading the contact's messages too early.
    waitFor("the sent " + type, () -> chat.messageAdapter.getItem(chat.messageAdapter.getCount() - 1).getDate() != null);
    // The test takes index 0 of the contact's message list as the newest one.
    JSONObject newest = olgasMessages().getJSONObject(0);
    // The whole JSON is the failure message, so a wrong @type shows the full message.
    assertEquals(newest.toString(), type, newest.getString("@type"));
    return newest;
  }

  @Test
  public void drawnPictureIsSentAsAPhoto() throws Exception {
    olgaWritesToMike();
    UserActivity user = openChat();
    ChatFragment chat = chat(user);
    chat.getView().findViewById(R.id.menu_btn).performClick();
    chat.getView().findViewById(R.id.draw_btn).performClick();
    // The draw button started DrawPictureActivity for a result; the recorded intent is replayed
    // into a real instance below.
    ShadowActivity.IntentForResult started = startedForResult(user);
    // Pauses and stops the chat screen as happens when another activity covers it, so the result
    // later arrives at a stopped activity.
    userScreen.pause().stop();
    DrawPictureActivity draw = Robolectric.buildActivity(DrawPictureActivity.class, started.intent).setup().visible().get();
    View canvas = draw.findViewById(R.id.canvas);
    long t = SystemClock.uptimeMillis();
    // One stroke from (20,20) through (120,90) to (200,160); all events share down time t and
    // their event times advance by 10 ms.
    canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
    canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 90, 0));
    canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 160, 0));
    draw.findViewById(R.id.send_btn).performClick();
    // Sending finishes the drawing screen with RESULT_OK and an intent whose data is the path of
    // the saved picture.
    assertTrue(draw.isFinishing());
    ShadowActivity drawn = shadowOf(draw);
    assertEquals(Activity.RESULT_OK, drawn.getResultCode());
    returnWith(started, Activity.RESULT_OK, drawn.getResultIntent());
    clickYes("Send this photo now?");
    // A drawn picture goes out as a message of @type text carrying an attachedFile.
    JSONObject newest = olgasNewest(chat, "text");
    byte[] stored = download(newest.getJSONObject("attachedFile").getString("@url"));
    // The server's copy must match the file the drawing screen wrote, byte for byte.
    assertArrayEquals(Files.readAllBytes(new File(drawn.getResultIntent().getData().getPath()).toPath()), stored);
    // the stroke ends under the finger
    assertTrue(Color.red(BitmapFactory.decodeByteArray(stored, 0, stored.length).getPixel(200, 160)) < 100);
  }

  /**
   * Reads VoiceMessageRecorder's private recorder field by reflection, because only its shadow
   * knows the output path; renaming that field makes this lookup throw NoSuchFieldException.
   */
  private static File recorderOutput(ChatFragment chat) throws Exception {
    java.lang.reflect.Field f = VoiceMessageRecorder.class.getDeclaredField("recorder");
    f.setAccessible(true);
    // The fragment's audioRecorder must already hold a MediaRecorder, which is why hold calls this
    // only after the press.
    ShadowMediaRecorder recorder = shadowOf((MediaRecorder) f.get(chat.audioRecorder));
    return new File(recorder.getOutputPath());
  }

  /** Holds the capture button for the time, the microphone "recording" CLIP meanwhile. */
  private static void hold(ChatFragment chat, long ms) throws Exception {
    View capture = chat.getView().findViewById(R.id.capture);
    long t = SystemClock.uptimeMillis();
    // The press starts recording; the output file is then overwritten with CLIP so the later
    // upload has known bytes.
    capture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
    Files.write(recorderOutput(chat).toPath(), CLIP);
    Thread.sleep(ms); // the recorder times the press by the wall clock
    // The real sleep serves the wall-clock check, and the looper idle runs timers posted on the
    // main thread; the test needs both.
    idleFor(ms);
    // The release's event time is t + ms, matching the held duration.
    capture.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 5, 5, 0));
    idleFor(600); // the button stops the recording half a second after release
  }

  @Test
  public void voiceMessageIsRecordedAndSentUnlessTooShort() throws Exception {
    olgaWritesToMike();
    UserActivity user = openChat();
    ChatFragment chat = chat(user);
    chat.getView().findViewById(R.id.menu_btn).performClick();
    assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.audio_btn).getVisibility());
    chat.getView().findViewById(R.id.audio_btn).performClick();
    assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.audio_recorder).getVisibility());

    // Held for 500 ms, the recording is rejected as too short: a warning dialog appears and the
    // adapter still holds only the contact's first message.
    hold(chat, 500);
    AlertDialog tooShort = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Hold the button down while you speak.", shadowOf(tooShort).getMessage().toString());
    assertEquals(1, chat.messageAdapter.getCount());

    // Held for 1700 ms, the recording passes the length check and the send confirmation follows.
    hold(chat, 1700);
    clickYes("Send this voice message?");
    JSONObject newest = olgasNewest(chat, "audio");
    // The stored audio must be exactly what was written into the recorder's output file.
    assertArrayEquals(CLIP, download(newest.getJSONObject("attachedAudio").getString("@url")));
  }

  @Test
  public void receivedVoiceMessageIsDownloadedAndPlayed() throws Exception {
    olgaWritesToMike();
    UserActivity user = openChat();
    ChatFragment chat = chat(user);
    // Every source the shadow player opens reports a length of 2000 ms and no prepare delay, so
    // preparing completes at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    // The contact uploads audio addressed to this user, which should grow the chat from one
    // message to two.
    asUserFile(olga, "/app/upload/audio", "audio/mp4", CLIP, "contactId", "" + me);
    waitFor("the voice message", () -> chat.messageAdapter.getCount() == 2);
    // The last visible row is the newly received voice message; clicking its bubble opens the
    // player dialog.
    View bubble = chat.messageAdapter.getListView().getChildAt(chat.messageAdapter.getListView().getChildCount() - 1)
        .findViewById(R.id.message);
    bubble.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    AudioPlayerDialog player = (AudioPlayerDialog) user.getSupportFragmentManager().findFragmentByTag("audioPlayer");
    assertNotNull(player);
    File local = app().getFile(player.localFileName);
    // The test waits for localPath before comparing, because the download runs asynchronously.
    waitFor("the download", () -> player.localPath != null);
    assertArrayEquals(CLIP, Files.readAllBytes(local.toPath()));
    // A short idle lets the prepared player show its controls and fill in the duration text.
    idleFor(100);
    assertEquals(View.VISIBLE, player.getDialog().findViewById(R.id.play_layout).getVisibility());
    assertTrue(text(player.getDialog().getWindow().getDecorView(), R.id.duration).length() > 0);
    screenshot(user, "audio_player");

    // a download that broke off is fetched again; closing while the player still prepares releases it
    player.dismiss();
    // Cuts the local copy to 10 bytes to imitate an interrupted download; the next open must fetch
    // the whole file again, as checked just after.
    Files.write(local.toPath(), Arrays.copyOf(CLIP, 10));
    // This time preparing takes 60000 ms, so the player is still preparing when the dialog is
    // closed.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 60000));
    List<MediaPlayer> made = new ArrayList<>();
    // Collects every MediaPlayer created from now on so the first one's state can be checked after
    // closing.
    ShadowMediaPlayer.setCreateListener((mp, shadow) -> made.add(mp));
    bubble.performClick();
    waitFor("the player again", () -> !made.isEmpty());
    assertArrayEquals(CLIP, Files.readAllBytes(local.toPath()));
    AudioPlayerDialog again = (AudioPlayerDialog) user.getSupportFragmentManager().findFragmentByTag("audioPlayer");
    again.getDialog().findViewById(R.id.close).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Closing before preparation finished must still release the player, which the shadow reports
    // as END.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(made.get(0)).getState());
  }

  @Test
  public void recordedVideoIsSentAndAReceivedOneIsDownloadedAndShown() throws Exception {
    olgaWritesToMike();
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    // A back camera with id 0 and a low-quality recording profile for it give VideoCapture
    // something to open and record with.
    ShadowCamera.addCameraInfo(0, back);
    ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW,
        ShadowCamcorderProfile.createProfile(10, 1, 64000, 1, 8000, 1, 1, 192000, 2, 15, 176, 144));
    UserActivity user = openChat();
    ChatFragment chat = chat(user);
    chat.getView().findViewById(R.id.menu_btn).performClick();
    assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.video_btn).getVisibility());
    chat.getView().findViewById(R.id.video_btn).performClick();
    ShadowActivity.IntentForResult started = startedForResult(user);
    userScreen.pause().stop();
    ActivityController<VideoCapture> captureScreen = Robolectric.buildActivity(VideoCapture.class, started.intent);
    VideoCapture capture = captureScreen.setup().visible().get();
    // The first tap starts a recording that the following pause cuts off.
    capture.findViewById(R.id.rec_btn).performClick();
    captureScreen.pause().resume(); // the clip cut short by the pause is not offered; a tap records anew
    capture.findViewById(R.id.rec_btn).performClick();
    // No dialog appears after this tap; it starts a new recording.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // Fills the current output file with CLIP in place of camera data.
    Files.write(capture.outputFile.toPath(), CLIP);
    // Two seconds of looper time pass before the stop tap, which then asks whether to send.
    idleFor(2000);
    capture.findViewById(R.id.rec_btn).performClick();
    clickYes("Send this video message?");
    assertTrue(capture.isFinishing());
    // Pausing before the result is returned mirrors the device order; the capture screen is torn
    // down afterwards.
    captureScreen.pause();
    returnWith(started, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
    captureScreen.stop().destroy();
    JSONObject newest = olgasNewest(chat, "video");
    assertArrayEquals(CLIP, download(newest.getJSONObject("attachedVideo").getString("@url")));

    byte[] hers = "Olga's clip".getBytes();
    asUserFile(olga, "/app/upload/video", "video/mp4", hers, "contactId", "" + me);
    waitFor("Olga's video", () -> chat.messageAdapter.getCount() == 3);
    // Drops the queued start of VideoCapture so the next started activity read is the viewer.
    shadowOf(user).clearNextStartedActivities(); // the capture screen's start
    chat.messageAdapter.getListView().getChildAt(chat.messageAdapter.getListView().getChildCount() - 1)
        .findViewById(R.id.message).performClick();
    waitFor("the player", () -> shadowOf(user).peekNextStartedActivity() != null);
    // Playback goes to an external viewer: an ACTION_VIEW intent typed video/mp4 whose data is the
    // downloaded local file.
    Intent view = shadowOf(user).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("video/mp4", view.getType());
    assertArrayEquals(hers, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
    ((VideoPlayerDialog) user.getSupportFragmentManager().findFragmentByTag("videoPlayer")).getDialog().onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(user.getSupportFragmentManager().findFragmentByTag("videoPlayer"));
  }

  /** Camera 1 is held by another app: opening it fails as on a device. */
  @Implements(Camera.class)
  public static class SecondCameraHeldElsewhere extends ShadowCamera {
    /**
     * Replaces Camera.open while this shadow is configured: id 1 throws as a busy camera does, and
     * other ids go to the stock shadow.
     */
    @Implementation
    protected static Camera open(int cameraId) {
      if (cameraId == 1) {
        throw new RuntimeException("Fail to connect to camera service");
      }
      return ShadowCamera.open(cameraId);
    }
  }

  @Test
  @Config(shadows = SecondCameraHeldElsewhere.class)
  public void switchToACameraThatFailsToOpenClosesTheCaptureScreen() {
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    ShadowCamera.addCameraInfo(0, back);
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    // Two cameras, back 0 and front 1, make the rotate button visible, and switching reaches the
    // failing id 1.
    ShadowCamera.addCameraInfo(1, front);
    VideoCapture capture = Robolectric.buildActivity(VideoCapture.class).setup().visible().get();
    View rotate = capture.findViewById(R.id.rotate_btn);
    assertEquals(View.VISIBLE, rotate.getVisibility());
    rotate.performClick();
    // The failed open must finish the capture screen rather than leave it without a camera.
    assertTrue(capture.isFinishing());
  }

  /** The URL of a file whose download breaks off after its first bytes, as when the network drops. */
  private static String breakingOff() throws Exception {
    // Port 0 lets the system pick a free port.
    HttpServer dropping = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    dropping.createContext("/", x -> {
      // Length 0 makes the reply chunked, so the client cannot tell the size from the headers;
      // stopping the server after the bytes cuts the stream before its final chunk.
      x.sendResponseHeaders(200, 0);
      x.getResponseBody().write(CLIP);
      x.getResponseBody().flush();
      dropping.stop(0);
    });
    dropping.start();
    // The handler answers on every path; this one only has the shape of a media URL.
    return "http://127.0.0.1:" + dropping.getAddress().getPort() + "/app/media/1";
  }

  @Test
  public void brokenDownloadIsNeitherPlayedNorKept() throws Exception {
    olgaWritesToMike();
    Sound audio = new Sound();
    // The attachment claims 1000 bytes, more than CLIP holds, so the partial body falls short.
    audio.parse(new JSONObject().put("@id", 1).put("@url", breakingOff()).put("@sizeBytes", 1000));
    AudioPlayerDialog.show(main, audio);
    settle();
    AudioPlayerDialog player = (AudioPlayerDialog) main.getSupportFragmentManager().findFragmentByTag("audioPlayer");
    // After the broken download no local path is set and no partial file remains.
    assertNull(player.localPath);
    assertFalse(app().getFile(player.localFileName).exists());
    player.dismiss();

    Video video = new Video();
    video.parse(new JSONObject().put("@id", 1).put("@url", breakingOff()).put("@sizeBytes", 1000));
    // Clears queued starts so a null next activity shows that no viewer was launched.
    shadowOf(main).clearNextStartedActivities();
    VideoPlayerDialog.show(main, video);
    settle();
    assertNull(shadowOf(main).getNextStartedActivity());
    // No local file may be left behind for the video with @id 1.
    assertFalse(app().getFile("videoIn_1").exists());
  }
}
