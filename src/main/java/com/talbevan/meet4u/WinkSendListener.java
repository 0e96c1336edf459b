/*
 * Turns a send click into a wink bomb order, pricing the selected amount before the points check.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.view.View;

class WinkSendListener implements View.OnClickListener {
    final WinkBombDialog owner;
    final int winkBombServiceId;

    WinkSendListener(WinkBombDialog owner, int serviceId) {
        this.owner = owner;
        winkBombServiceId = serviceId;
    }

    @Override
    public void onClick(View v) {
        // The selected position indexes AMOUNTS directly.
        final int numWinks = WinkBombDialog.AMOUNTS[owner.amountSpinner
                .getSelectedItemPosition()];
        final int price = winkBombServiceId * numWinks;
        // The order goes out only when checkPoints returns false; e.g. 100 winks at 3 points
        // checks a price of 300.
        if (!UiUtils.checkPoints((Context) owner.getActivity(), price)) {
            owner.sendWinkBomb(numWinks);
        }
    }

}
