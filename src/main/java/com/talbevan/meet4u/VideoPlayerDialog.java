/*
 * Shows a dialog that fetches a video once into app storage and hands it to another app for
 * playback. The Video and a played flag live in the fragment arguments. The first onResume calls
 * loadVideo and sets the flag, so later resumes do not start it again. loadVideo either opens a
 * stored file whose length equals the expected size, or starts a VideoDownloadTask that reports
 * bytes to updateProgress and calls playLocalFile when done. Dismissing the dialog cancels the
 * download.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.meet4u.server.Video;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.BooleanExtra;
import com.talbevan.util.extras.SerializableExtra;

import java.io.File;

public class VideoPlayerDialog extends ThemedDialogFragment {

	private static final String TAG = VideoPlayerDialog.class.getSimpleName();

	private ImageView previewView;
	private ImageButton replayButton;
	private View playLayout;
	private TextView progressText;
    private VideoDownloadTask downloadTask;

	/**
	 * Read by the download task on its background thread to name the output file, hence volatile.
	 */
	volatile String localFileName;

	private int durationSeconds;

	private int totalBytes;

	private String imageUrl;

    static final SerializableExtra<Video> videoExtra =
            new SerializableExtra<Video>("video");
    /**
     * Kept in the arguments, so the load runs only on the first resume.
     */
    private static final BooleanExtra playedExtra =
            new BooleanExtra("played");

	private void showPreview() {
        UiUtils.loadImage(previewView, imageUrl);
		progressText.setVisibility(View.GONE);
		playLayout.setVisibility(View.VISIBLE);
	}

	private void showLoading() {
		updateProgress(0);
		progressText.setVisibility(View.VISIBLE);
		playLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows kilobytes by integer division: 2048000 of 4096000 bytes reads as 2000 of 4000.
	 */
	void updateProgress(final int readBytes) {
		final String text = getResources().getString(R.string.loading_progress,
				readBytes / 1024, totalBytes / 1024);
		progressText.setText(text);
	}

	public static void show(FragmentActivity activity, Video video) {
        final VideoPlayerDialog dialog = new VideoPlayerDialog();
        final Bundle args = new Bundle();
        videoExtra.put(args, video);
        playedExtra.put(args, false);
        dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), "videoPlayer");
	}

	void loadVideo(Video video) {
        final String url = video.getUrl();
        // A Video with no URL is ignored.
        if (url != null && url.length() != 0) {
			totalBytes = video.getSizeBytes();
            durationSeconds = video.getDurationSec();
            imageUrl = video.getPreviewUrl();
            localFileName = "videoIn_" + video.getVideoId();
			// A file shorter than the clip, left by a download that broke off, is loaded again.
			final File localFile = MeetApp.getInstance().getFile(localFileName);
			if (localFile.exists() && localFile.length() == totalBytes)
				playLocalFile(localFileName);
			else {
				showLoading();
				downloadTask = new VideoDownloadTask(this);
				UiUtils.executeTask(downloadTask, url);
			}
		}
	}

	void playLocalFile(final String fileName) {
		showPreview();
        final File localFile = MeetApp.getInstance().getFile(fileName);
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// The file URI and a fixed video/mp4 type go to whatever activity handles ACTION_VIEW;
		// this dialog stays open, showing the preview image.
		intent.setDataAndType(Uri.fromFile(localFile), "video/mp4");
        getActivity().startActivity(intent);
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = createDialog(savedInstanceState,
                R.layout.video_play_dialog);

		progressText = (TextView) ViewFinder.find(dialog, R.id.loading_progress);
		playLayout = ViewFinder.find(dialog, R.id.play_layout);
		replayButton = (ImageButton) ViewFinder.find(dialog, R.id.replay_btn);
		replayButton.setOnClickListener(new VideoReplayListener(this));
		// The preview image is looked up inside the play layout, which showPreview makes visible.
		previewView = (ImageView) playLayout.findViewById(R.id.preview);
		
		final Button closeButton = (Button) dialog.findViewById(R.id.close);
		closeButton.setOnClickListener(new VideoCloseListener(this));

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only asks the task to cancel; a cancelled task skips onPostExecute, so no player opens
        // after the dialog closes.
        if (downloadTask != null) {
            downloadTask.cancel(false);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set after the first load, so coming back from the external player does not
        // open it again.
        final boolean played = playedExtra.get(getArguments());
        if (!played) {
            final Video video = videoExtra.get(getArguments());
            loadVideo(video);
            playedExtra.put(getArguments(), true);
        }
    }
}
