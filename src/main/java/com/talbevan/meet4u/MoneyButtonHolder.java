/*
 * Wires a money button and a balance label inside a given view tree. bind() must run first, since
 * it looks both views up and attaches the click handler that refreshes or opens the money screen.
 * updateBalance() then writes the session balance into the label through the points string format.
 */
package com.talbevan.meet4u;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talbevan.OneShotClickListener;
import com.talbevan.util.ViewFinder;

import java.util.concurrent.atomic.AtomicBoolean;

public class MoneyButtonHolder {
    private Button moneyButton;
    private TextView moneyText;
    private AtomicBoolean clickGuard;

    /**
     * The guard is handed as-is to the click listener, so it is shared with whatever else holds
     * the same AtomicBoolean.
     */
    MoneyButtonHolder(AtomicBoolean clickGuard) {
        this.clickGuard = clickGuard;
    }

    public void updateBalance() {
        UserSession session = MeetApp.getInstance().getUserSession();
        String text = moneyText.getResources().getString(R.string.points, session.getBalance());
        moneyText.setText(text);
    }

    public void bind(View rootView) {
        moneyButton = (Button) ViewFinder.find(rootView, R.id.money_btn);
        moneyButton.setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override
            public void onClicked(View v) {
                // If the money screen is already in front, only its menu is refreshed, so no
                // second money screen is stacked on top.
                if (!refreshIfCurrent(MoneyUSSRActivity.class)) {
                    MoneyUSSRActivity.start(v.getContext());
                }
            }
        });
        moneyText = (TextView) ViewFinder.find(rootView, R.id.money);
    }

    public boolean refreshIfCurrent(Class activityClass) {
        MeetActivity currentActivity = MeetApp.getInstance().getActivity();
        // Exact class comparison: a subclass of the requested activity does not count as current.
        if (currentActivity.getClass() == activityClass) {
            currentActivity.refreshMenu();
            return true;
        }
        return false;
    }
}
