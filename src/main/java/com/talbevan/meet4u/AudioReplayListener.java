/*
 * Plays the last loaded audio file again when the replay button is clicked.
 */
package com.talbevan.meet4u;

import android.view.View;

class AudioReplayListener implements View.OnClickListener {

    final AudioPlayerDialog owner;

    AudioReplayListener(AudioPlayerDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.playLocalFile(owner.localPath);
    }

}
