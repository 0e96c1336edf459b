/*
 * Closes the video player dialog when its close button is clicked, by dismissing the owning
 * dialog.
 */
package com.talbevan.meet4u;

import android.view.View;

class VideoCloseListener implements View.OnClickListener {
    final VideoPlayerDialog owner;

    VideoCloseListener(VideoPlayerDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.dismiss();
    }
}
