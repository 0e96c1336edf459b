/*
 * Offers a wink bomb order. A spinner lists the fixed amounts with their point prices, a money
 * area shows the balance, and the send button passes the chosen amount to WinkSendListener, which
 * calls sendWinkBomb. The per-wink price comes from the user session's base items, and the
 * server's reply goes to WinkBombCallback.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.talbevan.meet4u.server.BaseItem;
import com.talbevan.meet4u.server.ServerApi;
import com.talbevan.util.ViewFinder;

import java.util.ArrayList;
import java.util.List;

public class WinkBombDialog extends ThemedDialogFragment {

    /**
     * Spinner positions map to these amounts in order, so the list built in onCreateDialog must
     * keep the same order.
     */
    static final int[] AMOUNTS = new int[]{10, 20, 30, 50, 100, 200, 300, 500};

    Spinner amountSpinner;

    /**
     * Returns the points cost of the session item whose service name matches the wink bomb id,
     * ignoring case, or 1 when none matches.
     */
    private int findWinkBombServiceId() {
        final List<BaseItem> services =
                MeetApp.getInstance().getUserSession().getBaseItems();
        final String wink_bomb = ServiceType.WINK_BOMB.getServiceId();
        for (BaseItem baseItem : services) {
            if (wink_bomb.equalsIgnoreCase(baseItem.getServiceName())) {
                return baseItem.getCostInPoints();
            }

        }
        return 1;
    }

    void sendWinkBomb(int numWinks) {
        final ServerApi serverApi = MeetApp.getServerApi();
        // The host must be a MeetActivity, or this cast throws.
        final MeetActivity meetActivity = (MeetActivity) getActivity();
        meetActivity.suppressDialog();
        serverApi.orderWinkBomb(numWinks, new WinkBombCallback(this, meetActivity));
    }

    public static void show(FragmentActivity activity) {
        final WinkBombDialog dialog = new WinkBombDialog();
        dialog.show(activity.getSupportFragmentManager(), "winkBomb");

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = createDialog(savedInstanceState,
                R.layout.wink_bomb_dialog);
        final MoneyButtonHolder moneyButtonHolder = new MoneyButtonHolder(
                clickGuard);
        moneyButtonHolder.bind(ViewFinder.find(dialog, R.id.money_container));
        moneyButtonHolder.updateBalance();
        
        final int winkBombServiceId = findWinkBombServiceId();

        amountSpinner = (Spinner) ViewFinder.find(dialog, R.id.wink_bomb);
        final List<String> items = new ArrayList<String>();
        for (int numWinks : AMOUNTS) {
            // Each row shows the amount and its total price, e.g. 50 winks at 2 points each lists
            // 100.
            items.add(getResources().getString(R.string.num_winks_format,
                    numWinks, numWinks * winkBombServiceId));
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_item, items);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        amountSpinner.setAdapter(adapter);

        final Button sendButton = (Button) ViewFinder.find(dialog, R.id.send_btn);
        sendButton
                .setOnClickListener(new WinkSendListener(this, winkBombServiceId));

        return dialog;
    }
}
