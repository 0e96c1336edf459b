package com.talbevan.meet4u;

import android.view.View;

class WinkSendListener implements View.OnClickListener {
    final WinkBombDialog owner;
    final int winkPrice;

    WinkSendListener(WinkBombDialog owner, int winkPrice) {
        this.owner = owner;
        this.winkPrice = winkPrice;
    }

    @Override
    public void onClick(View v) {
        final int numWinks = WinkBombDialog.AMOUNTS[owner.amountSpinner
                .getSelectedItemPosition()];
        final int price = winkPrice * numWinks;
        if (!UiUtils.checkPoints(owner.getActivity(), price)) {
            owner.sendWinkBomb(numWinks);
        }
    }

}
