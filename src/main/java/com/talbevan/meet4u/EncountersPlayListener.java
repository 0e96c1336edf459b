/*
 * Dismisses the owning tip dialog when its play button is clicked.
 */
package com.talbevan.meet4u;

import android.view.View;

class EncountersPlayListener implements View.OnClickListener {
    final EncountersTipDialog owner;

    EncountersPlayListener(EncountersTipDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.dismiss();
    }

}
