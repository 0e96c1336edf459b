/*
 * Shows a tip dialog built from its layout, whose play button only closes it, through
 * EncountersPlayListener.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;

import com.talbevan.util.ViewFinder;

public class EncountersTipDialog extends ThemedDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = createDialog(savedInstanceState,
                R.layout.encounters_tip_dialog);
        final Button playButton = (Button) ViewFinder.find(dialog, R.id.play_btn);
        // The listener holds this dialog so its click can dismiss it.
        playButton.setOnClickListener(new EncountersPlayListener(this));
        return dialog;
    }
}
