/*
 * Shows a dialog that fetches a sound once into app storage and plays it with MediaPlayer,
 * tracking elapsed time with a chronometer and a progress bar. The Sound arrives in the fragment
 * arguments, and every onResume calls loadAudio. loadAudio plays a stored file whose length equals
 * the expected size, or else starts an AudioDownloadTask that reports bytes to updateProgress and
 * calls playLocalFile when done. playLocalFile prepares the player asynchronously, and onPrepared
 * starts both playback and the timer. onPause and onDismiss release the player and cancel the
 * download, so leaving and coming back loads and plays again from the start.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbevan.meet4u.server.Sound;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.SerializableExtra;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayerDialog extends ThemedDialogFragment implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, Chronometer.OnChronometerTickListener {

    private static final String TAG = AudioPlayerDialog.class.getSimpleName();

    private Chronometer timer;
    private ProgressBar progressBar;
    private ImageButton replayButton;
    private TextView progressText;
    private TextView durationText;
    private View playLayout;

    /**
     * Volatile; set on the UI thread by playLocalFile and cleared by onCompletion or
     * releasePlayer, so null means nothing is playing or preparing.
     */
    private volatile MediaPlayer player;

    /**
     * Name of the last file handed to playLocalFile, even one that failed to open; the replay
     * button plays it again.
     */
    String localPath;
    /**
     * Read by the download task on its background thread to name the output file, hence volatile.
     */
    volatile String localFileName;

    /**
     * Starts as the Sound's declared length and is replaced by the player's own duration in
     * onPrepared; the chronometer stops once this many seconds have passed.
     */
    private int durationSeconds;
    private int totalBytes;
    private boolean keepPlaying;

    private AudioDownloadTask downloadTask;

    private static final SerializableExtra<Sound> audioExtra =
            new SerializableExtra<Sound>("audio");

    private void showPreview() {
        // Replay stays disabled until onCompletion, so a second player cannot be started over one
        // that is running.
        replayButton.setEnabled(false);
        progressText.setVisibility(View.GONE);
        playLayout.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        updateProgress(0);
        playLayout.setVisibility(View.GONE);
    }

    /**
     * Shows kilobytes by integer division: 1536000 of 3072000 bytes reads as 1500 of 3000.
     */
    void updateProgress(int readBytes) {
        String text = getResources().getString(R.string.loading_progress,
                readBytes / 1024, totalBytes / 1024);
        progressText.setText(text);
    }

    public static void show(FragmentActivity activity, Sound audio) {
        final AudioPlayerDialog dialog = new AudioPlayerDialog();
        final Bundle args = new Bundle();
        audioExtra.put(args, audio);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "audioPlayer");
    }

    private void loadAudio(Sound audio) {
        final String url = audio.getUrl();
        // A Sound with no URL is ignored, and the dialog stays as created.
        if (url != null && url.length() != 0) {
            totalBytes = audio.getSizeBytes();
            durationSeconds = audio.getDurationSec();
            localFileName = "audioIn_" + audio.getSoundId();
            // A file shorter than the sound, left by a download that broke off, is loaded again.
            final File localFile = MeetApp.getInstance().getFile(localFileName);
            final boolean alreadyLoaded = localFile.exists() && localFile.length() == totalBytes;
            keepPlaying = false;
            if (alreadyLoaded) {
                playLocalFile(localFileName);
            } else {
                showLoading();
                downloadTask = new AudioDownloadTask(this);
                Log.d("Audio", "downloadTask created: " + downloadTask);
                UiUtils.executeTask(downloadTask, url);
            }
        }
    }

    void playLocalFile(final String fileName) {
        showPreview();
        final File localFile = MeetApp.getInstance().getFile(fileName);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        FileInputStream in = null;
        try {
            in = new FileInputStream(localFile);
            // MediaPlayer keeps its own reference to the descriptor, so the stream can be closed
            // in the finally block once this call returns.
            player.setDataSource(in.getFD());
            // Returns at once; playback starts later, in onPrepared.
            player.prepareAsync();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "", e);
        } catch (SecurityException e) {
            Log.e(TAG, "", e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "", e);
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // Set even when the data source failed, so replay tries the same file again.
        localPath = fileName;
    }

    /**
     * Does nothing while keepPlaying is true; otherwise it asks the download to cancel and stops
     * and releases any player.
     */
    private void releasePlayer() {
        if (!keepPlaying) {
            if (downloadTask != null)
                downloadTask.cancel(false);
            // A player still preparing, or stopped by an error, is released too.
            if (player != null) {
                if (player.isPlaying())
                    player.stop();
                player.release();
                player = null;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = createDialog(savedInstanceState,
                R.layout.audio_play_dialog);

        progressText = (TextView) ViewFinder.find(dialog, R.id.loading_progress);
        timer = (Chronometer) ViewFinder.find(dialog, R.id.time);
        timer.setOnChronometerTickListener(this);
        durationText = (TextView) ViewFinder.find(dialog, R.id.duration);
        progressBar = (ProgressBar) ViewFinder.find(dialog, R.id.progress_bar);
        playLayout = ViewFinder.find(dialog, R.id.play_layout);
        replayButton = (ImageButton) ViewFinder.find(dialog, R.id.replay_btn);
        replayButton.setOnClickListener(new AudioReplayListener(this));

        final Button closeButton = (Button) ViewFinder.find(dialog, R.id.close);
        closeButton.setOnClickListener(new AudioCloseListener(this));

        return dialog;
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
        // Seconds since the base set in onPrepared, e.g. 4500 ms after the start gives 4.
        final long spentSeconds = (SystemClock.elapsedRealtime() - chronometer
                .getBase()) / 1000;
        progressBar.setProgress((int) spentSeconds);
        // Stops the timer at the sound's length, so it never counts past the end.
        if (spentSeconds >= durationSeconds) {
            chronometer.stop();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        replayButton.setEnabled(true);
        timer.stop();
        // Released and nulled here, so a later releasePlayer has nothing to stop.
        player.release();
        player = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        releasePlayer();
        super.onDismiss(dialog);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "audio playing error: " + what + " extra: " + extra);
        // Returning false makes MediaPlayer call onCompletion, which releases the player and
        // enables replay.
        return false;
    }

    @Override
    public void onPause() {
        releasePlayer();
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Whole seconds: 65432 ms becomes 65, and the label is then given 65000 ms.
        durationSeconds = mp.getDuration() / 1000;
        final String duration = getResources().getString(
                R.string.play_progress, (long) (durationSeconds * 1000));
        durationText.setText(duration);
        progressBar.setProgress(0);
        // The bar's max is in seconds, to match the per-second values set in onChronometerTick.
        progressBar.setMax(durationSeconds);
        mp.start();
        // The base is set as playback starts, so elapsed time follows the audio.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, since onPause released the player; a complete stored file is
        // reused rather than downloaded again.
        final Sound audio = audioExtra.get(getArguments());
        loadAudio(audio);
    }
}
