/*
 * Closes the audio player dialog when its close button is clicked, by dismissing the owning
 * dialog.
 */
package com.talbevan.meet4u;

import android.view.View;

class AudioCloseListener implements View.OnClickListener {
    final AudioPlayerDialog owner;

    AudioCloseListener(AudioPlayerDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.dismiss();
    }

}
