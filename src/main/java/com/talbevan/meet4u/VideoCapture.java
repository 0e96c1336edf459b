/*
 * Records a short MPEG-4 clip from a device camera, with a live preview, and returns the clip's
 * file to the caller. The camera is opened in onResume and released in onPause. The preview
 * surface's callbacks start the preview, and each start recomputes the orientation so the preview
 * and the recorded file follow the screen rotation. The record button toggles between
 * startRecording, which unlocks the camera and hands it to a MediaRecorder, and stopRecording,
 * which goes through onRecordingStopped to release the recorder, reconnect the camera and offer
 * the clip. The rotate button switches cameraId between 0 and 1 and reopens the camera.
 */
package com.talbevan.meet4u;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevan.util.ViewFinder;

import java.io.File;
import java.io.IOException;

public class VideoCapture extends MeetActivity implements SurfaceHolder.Callback, View.OnClickListener {
  private Camera camera;
  /**
   * Index passed to Camera.open. The rotate button switches it between 0 and 1, and it is kept
   * across pause and resume, so onResume reopens the last chosen camera.
   */
  private int   cameraId;
  /**
   * Both orientation fields are set by computeDisplayOrientation: displayOrientation goes to the
   * preview and outputOrientation to the recorder's orientation hint.
   */
  private int   displayOrientation;
  private int   outputOrientation;
  private SurfaceView   previewView;
  private MediaRecorder mediaRecorder;
  /**
   * True from a successful MediaRecorder.start until onRecordingStopped. It decides what the
   * record button does and whether onPause cuts a recording short.
   */
  private boolean     recording;
  private ImageView   rotateButton;
  private ImageView   recordButton;
  private Chronometer recordTimer;
  private TextView    recordLabel;
  private Animation   blinkAnimation;
  /**
   * Set in startRecording and returned as the result URI once the user confirms sending.
   */
  File        outputFile;

  /**
   * Called only after the recorder has started. It hides the rotate button so the camera cannot be
   * switched mid-recording, and it restarts the timer at zero by basing it on the current elapsed
   * time.
   */
  private void showRecordingState() {
    recording = true;
    rotateButton.setVisibility(View.INVISIBLE);
    recordButton.setImageResource(R.drawable.video_stop);
    recordLabel.setTextColor(getResources().getColor(R.color.rec_active));
    blinkAnimation.reset();
    recordLabel.startAnimation(blinkAnimation);
    recordTimer.setBase(SystemClock.elapsedRealtime());
    recordTimer.start();
  }

  /**
   * The button shows the icon of the other camera. It is visible only when the API level can query
   * camera info and more than one camera exists.
   */
  private void updateRotateButton(int cameraId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Camera.getNumberOfCameras() > 1) {
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraId, cameraInfo);
      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        rotateButton.setImageResource(R.drawable.video_back_camera);
      } else {
        rotateButton.setImageResource(R.drawable.video_front_camera);
      }
      rotateButton.setVisibility(View.VISIBLE);
    } else {
      rotateButton.setVisibility(View.INVISIBLE);
    }
  }

  private void releaseCamera() {
    if (camera != null) {
      camera.release();
      camera = null;
    }
  }

  /**
   * Only the Yes button sets a result and closes the activity. No just dismisses the dialog, so
   * the user can record again into the same file name.
   */
  private void confirmSendVideo() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.video_message);
    builder.setMessage(R.string.send_video_message);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        Intent resultIntent = new Intent();
        resultIntent.setData(Uri.fromFile(outputFile));
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
      }
    });
    builder.setNegativeButton(R.string.no, null);
    builder.show();
  }

  /**
   * A failure to stop is logged, not thrown, so surfaceChanged still goes on to a fresh start.
   */
  private void stopCameraPreview() {
    try {
      camera.stopPreview();
    } catch (RuntimeException e) {
      Log.e(MeetApp.TAG, e.getMessage(), e);
    }
  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  private void computeDisplayOrientation(int cameraId, Camera camera) {
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, cameraInfo);

    int rotation = getWindowManager().getDefaultDisplay().getRotation();
    // A rotation value outside the four cases leaves degrees at 0.
    int degrees = 0;
    switch (rotation) {
      case Surface.ROTATION_0: degrees = 0; break;
      case Surface.ROTATION_90: degrees = 90; break;
      case Surface.ROTATION_180: degrees = 180; break;
      case Surface.ROTATION_270: degrees = 270; break;
    }

    // A front camera's preview is mirrored, so its display angle is the inverse of the output
    // angle. For example, sensor 270 with the screen at 90 gives output (270+90)%360 = 0 and
    // display (360-0)%360 = 0.
    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      outputOrientation = (cameraInfo.orientation + degrees) % 360;
      displayOrientation = (360 - outputOrientation) % 360;
    } else {  // back-facing
      // Adding 360 before the modulo keeps the result non-negative. For example, sensor 90 with
      // the screen at 270 gives (90-270+360)%360 = 180.
      outputOrientation = (cameraInfo.orientation - degrees + 360) % 360;
      displayOrientation = outputOrientation;
    }

    logDebug("Degrees: " + degrees + " orientation: " + cameraInfo.orientation + " result: " + this.cameraId);
  }

  /**
   * The result arrives in the fragment's onActivityResult under reqCode. On RESULT_OK, the intent
   * data is the file URI of the recorded clip.
   */
  public static void startForResult(Fragment fragment, int reqCode) {
    Intent newIntent = new Intent(fragment.getActivity(), VideoCapture.class);
    fragment.startActivityForResult(newIntent, reqCode);
  }

  /**
   * Orientation is recomputed on every start, so a screen rotation or a camera switch is picked
   * up; below Gingerbread the camera's default orientation stays. Failures are logged and leave
   * the preview stopped.
   */
  private void startPreview(SurfaceHolder holder) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      computeDisplayOrientation(cameraId, camera);
      camera.setDisplayOrientation(displayOrientation);
    }
    try {
      camera.setPreviewDisplay(holder);
      camera.startPreview();
    } catch (IOException e) {
      Log.e(MeetApp.TAG, e.getMessage(), e);
    } catch (RuntimeException e) {
      Log.e(MeetApp.TAG, e.getMessage(), e);
    }
  }

  @SuppressLint("InlinedApi")
  private void startRecording() {
    // A MediaRecorder can use the camera only after it is unlocked. onRecordingStopped later
    // reconnects it.
    unlockCamera();
    mediaRecorder = new MediaRecorder();
    mediaRecorder.setCamera(camera);
    // The audio source and the AAC encoder are both set only at GINGERBREAD_MR1 and above, so
    // older devices record video only.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
      mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
    }
    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    // The low-quality camcorder profile supplies only the frame size here. From Gingerbread onward
    // it is looked up for the current camera.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      CamcorderProfile profile;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
      } else {
        profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
      }
      mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
    }
    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
      mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      try {
        mediaRecorder.setOrientationHint(outputOrientation);
      } catch (RuntimeException e) {
        Log.e(MeetApp.TAG, e.getMessage(), e);
      }
    }
    // Recording is capped at 10000 ms. When the cap is hit, the listener ends it as a normal stop,
    // so the user is still asked to send the clip.
    mediaRecorder.setMaxDuration(10000);
    mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
      @Override
      public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
          onRecordingStopped(false);
        }
      }
    });

    outputFile = MeetApp.getInstance().getFile("videoOut_last.mp4");
    mediaRecorder.setOutputFile(outputFile.getAbsolutePath());

    // The setters above run in the order MediaRecorder requires: camera, sources, output format,
    // size, encoders, output file and preview, and only then prepare and start.
    mediaRecorder.setPreviewDisplay(previewView.getHolder().getSurface());
    // If prepare or start throws IllegalStateException or IOException, the UI is reset and the
    // activity stays open. Any other RuntimeException also shows an error toast and closes the
    // activity.
    try {
      mediaRecorder.prepare();
      mediaRecorder.start();
      showRecordingState();
    } catch (IllegalStateException e) {
      onRecordingStopped(true);
      Log.e(MeetApp.TAG, e.getMessage(), e);
    } catch (IOException e) {
      onRecordingStopped(true);
      Log.e(MeetApp.TAG, e.getMessage(), e);
    } catch (RuntimeException e) {
      onRecordingStopped(true);
      Log.e(MeetApp.TAG, e.getMessage(), e);
      Toast.makeText(this, R.string.video_capture_error, Toast.LENGTH_LONG).show();
      finish();
    }
  }

  /**
   * On failure the exception is only logged and camera keeps its previous value. onResume and the
   * rotate handler therefore check for null after releasing first.
   */
  private void openCamera(int cameraId) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        camera = Camera.open(cameraId);
      } else {
        camera = Camera.open();
      }
    } catch (RuntimeException e) {
      Log.e(MeetApp.TAG, e.getMessage(), e);
    }
  }

  /**
   * This is the shared end point for normal stops, the duration cap, failed starts and pauses. It
   * restores the idle UI, releases the recorder and gives the camera back to this process. The
   * send prompt appears only when error is false.
   */
  private void onRecordingStopped(boolean error) {
    recording = false;
    updateRotateButton(cameraId);
    recordButton.setImageResource(R.drawable.video_rec);
    recordLabel.setTextColor(getResources().getColor(R.color.rec));
    recordLabel.clearAnimation();
    recordTimer.stop();
    recordTimer.setBase(SystemClock.elapsedRealtime());
    mediaRecorder.release();
    reconnectCamera();

    if (!error) {
      confirmSendVideo();
    }
  }

  private void stopRecording() {
    try {
      // stop() throws when no valid data was recorded, such as after a very short recording. The
      // exception is logged, and the stop is still finished as a normal one.
      mediaRecorder.stop();
    } catch (RuntimeException e) {
      Log.e(MeetApp.TAG, e.getMessage(), e);
    }
    onRecordingStopped(false);
  }

  /**
   * Takes the camera back from the released recorder, so the preview and a later recording can use
   * it again.
   */
  private void reconnectCamera() {
    try {
      camera.reconnect();
    } catch (IOException e) {
      Log.e(MeetApp.TAG, e.getMessage(), e);
    }
  }

  private void unlockCamera() {
    try {
      camera.unlock();
    } catch (RuntimeException e) {
      Log.e(MeetApp.TAG, e.getMessage(), e);
    }
  }

  @Override
  public void onClick(View view) {
    if (view == recordButton) {
      if (recording) {
        stopRecording();
      } else {
        startRecording();
      }
    } else if (view == rotateButton) {
      // Only ids 0 and 1 are used: 0 becomes 1 and 1 becomes 0.
      cameraId = (cameraId + 1) % 2;
      // The current camera must be released before the other one can be opened.
      releaseCamera();
      openCamera(cameraId);
      // As in onResume, a camera that fails to open closes the activity.
      if (camera == null) {
        finish();
        return;
      }
      startPreview(previewView.getHolder());
      updateRotateButton(cameraId);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.video_capture);

    previewView = (SurfaceView) ViewFinder.find(this, R.id.preview);
    recordButton = (ImageView) ViewFinder.find(this, R.id.rec_btn);
    recordButton.setOnClickListener(this);
    rotateButton = (ImageView) ViewFinder.find(this, R.id.rotate_btn);
    rotateButton.setOnClickListener(this);
    recordTimer = (Chronometer) ViewFinder.find(this, R.id.chronometer);
    recordTimer.setOnClickListener(this);
    recordLabel = (TextView) ViewFinder.find(this, R.id.rec_lbl);
    recordLabel.setOnClickListener(this);

    SurfaceHolder holder = previewView.getHolder();
    holder.addCallback(this);
    // Camera preview on old API levels needs a push-buffer surface; newer levels ignore this
    // setting.
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.cycled_fade);
  }

  @Override
  protected void onPause() {
    // The recorder goes before the camera it uses, so the camera is free while paused. A
    // recording cut short by the pause ends as a failed one, so its clip is not offered.
    if (recording) {
      onRecordingStopped(true);
    }
    if (mediaRecorder != null) {
      mediaRecorder.release();
    }
    releaseCamera();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The preview itself is started by the surface callbacks, not here.
    openCamera(cameraId);
    if (camera == null) {
      finish();
    }
    updateRotateButton(cameraId);
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    logDebug("Surface changed: " + holder);
    // The callback can come before the camera is open or after the surface is gone. In both cases
    // there is nothing to restart.
    if (camera == null || previewView.getHolder().getSurface() == null) {
      return;
    }
    stopCameraPreview();
    startPreview(holder);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    logDebug("Surface created: " + holder);
    startPreview(holder);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    logDebug("Surface destroed: " + holder);
  }
}
