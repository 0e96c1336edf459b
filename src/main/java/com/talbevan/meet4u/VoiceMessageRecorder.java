/*
 * Records push-to-talk voice messages from the capture button. A press starts the recorder, a
 * release stops it 500 ms later, and reaching maxDurationMs stops it through onInfo. bindViews
 * must run before prepareRecorder, which resets the indicator, and a prepared recorder must exist
 * before the first press. Each stop keeps the file name and length, calls
 * chatFragment.confirmAudio, and prepares a new recorder on the next numbered file, so one is
 * ready for the next press.
 */
package com.talbevan.meet4u;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.Toast;

import com.talbevan.util.ViewFinder;

import java.io.File;
import java.io.IOException;

public class VoiceMessageRecorder implements MediaRecorder.OnInfoListener, View.OnTouchListener {

	private final int maxDurationMs;
	private MediaRecorder recorder;
	private Chronometer timer;
	private RecordingIndicator indicator;
	private ChatFragment chatFragment;
	private volatile boolean recording;
	private String fileName;
	private String lastFileName;
	private long startTime;
	/**
	 * Gives the file names audioOut_0.mp4, audioOut_1.mp4 and so on, one per prepareRecorder call.
	 */
	private int fileCounter;
	View captureButton;

	public VoiceMessageRecorder(ChatFragment chatFragment, int maxDurationMs) {
		this.chatFragment = chatFragment;
		this.maxDurationMs = maxDurationMs;
	}

	public boolean isRecording() {
		return recording;
	}

	public void stopRecording() {
		// Because of this guard, a second stop does nothing, for example when onInfo stops the
		// recording and the delayed stop after release follows.
		if (recording && recorder != null) {
			recorder.stop();
			// from here on the field holds the duration of the recording
			startTime = System.currentTimeMillis() - startTime;
			recording = false;
			indicator.stop();
			recorder.reset();
			// A released MediaRecorder cannot be reused, so prepareRecorder below builds a new
			// one.
			recorder.release();
			timer.stop();
			timer.setBase(SystemClock.elapsedRealtime());
			// Copied before prepareRecorder replaces fileName with the next name.
			lastFileName = fileName;
			chatFragment.confirmAudio();
			prepareRecorder();
		}
	}

	public String getLastFileName() {
		return lastFileName;
	}

	/**
	 * The length of the last recording in ms, which startTime holds once stopRecording has run.
	 */
	public long getDuration() {
		return startTime;
	}

	@SuppressLint("NewApi")
	public void prepareRecorder() {
		fileName = "audioOut_" + fileCounter + ".mp4";
		fileCounter++;
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder
				.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setMaxDuration(maxDurationMs);
		recorder.setOnInfoListener(this);
		// Older versions keep the recorder's default channel count, bit rate and sampling rate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			recorder.setAudioChannels(1);
			recorder.setAudioEncodingBitRate(24000);
			recorder.setAudioSamplingRate(8000);
		}
		File file = MeetApp.getInstance().getFile(fileName);
		recorder.setOutputFile(file.getAbsolutePath());
		// Failures are only logged; MediaRecorder.start then throws on the unprepared recorder,
		// and onTouch turns that into a toast.
		try {
			recorder.prepare();
		} catch (IllegalStateException e) {
			Log.e("AudioRecord", "", e);
		} catch (IOException ioe) {
			Log.e("AudioRecord", "", ioe);
		}
		indicator.reset();

	}

	public void bindViews(View view) {
		captureButton = view.findViewById(R.id.capture);
		captureButton.setOnTouchListener(this);
		timer = (Chronometer) view.findViewById(R.id.chronometer);
		indicator = new RecordingIndicator((ImageView) ViewFinder.find(view,
				R.id.anim_view));
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			stopRecording();
		}
	}

	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		if (v == captureButton) {
			int action = event.getAction();

			if (action == MotionEvent.ACTION_DOWN) {
				try {
					startRecording();
				} catch (Exception e) {
					Toast.makeText(v.getContext(),
							R.string.microphone_not_supported,
							Toast.LENGTH_LONG).show();
				}
				// The button shows as pressed even when starting failed.
				captureButton.setPressed(true);
			} else if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {
				if (isRecording()) {
					// A Handler created here runs the stop on this thread's looper, and the button
					// stays pressed until then.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							stopRecording();
							captureButton.setPressed(false);
						}
					}, 500);
				}
			}
			// Consuming ACTION_DOWN is needed to receive the later ACTION_UP or ACTION_CANCEL.
			return true;
		}
		return false;
	}

	@SuppressLint("NewApi")
	public void startRecording() {
		if (!isRecording()) {
			recorder.start();
			// Wall-clock start for the duration; the chronometer uses elapsedRealtime separately.
			startTime = System.currentTimeMillis();
			recording = true;
			timer.setBase(SystemClock.elapsedRealtime());
			timer.start();
			indicator.start();
		}
	}

	public void releaseRecorder() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

}
