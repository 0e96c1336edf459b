/*
 * Replays the video by running loadVideo again with the Video from the dialog's arguments, which
 * reuses a complete stored file or downloads it anew.
 */
package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.meet4u.server.Video;

class VideoReplayListener implements View.OnClickListener {
    final VideoPlayerDialog owner;

    VideoReplayListener(VideoPlayerDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        final Video video = VideoPlayerDialog.videoExtra.get(owner.getArguments());
        owner.loadVideo(video);
    }
}
