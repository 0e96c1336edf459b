/*
 * Menu of payment methods that also shows the user's balance. onCreate wires six buttons through
 * OneShotClickListener, all sharing clickGuard, and each opens one payment screen. Free points,
 * SMS, Qiwi, mobile commerce and WebMoney are then hidden unless the invitation settings or the
 * session config allow them; the Google checkout button is always left as the layout has it.
 * onResume reads the balance from userSession each time the screen comes to the front, so the
 * figure shown follows the session on every return.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talbevan.util.ViewFinder;
import com.talbevan.OneShotClickListener;
import com.talbevan.meet4u.server.AppConfig;

public class MoneyUSSRActivity extends MeetActivity {

    /**
     * A copy of the session balance taken in onResume; it is used only to display the amount.
     */
    private int balance;
    private TextView accountView;

    public static void start(Context context) {
        start(context, MoneyUSSRActivity.class);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden button leaves no empty space in the layout.
     */
    private void setButtonVisible(Button view, boolean visible) {
        if(visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.money_ussr_activity);

        accountView = (TextView) ViewFinder.find(this, R.id.account);

        Button freePointsBtn = (Button) ViewFinder.find(this, R.id.free_points_btn);
        freePointsBtn.setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override
            public void onClicked(View view) {
                FreepointsActivity.open(MoneyUSSRActivity.this);
            }
        });

        Button googleCheckoutBtn = (Button) ViewFinder.find(this, R.id.google_checkout_btn);
        googleCheckoutBtn.setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override
            public void onClicked(View view) {
                // The Google checkout screen also needs the own profile; the other payment screens
                // take only a context.
                MoneyActivity.start(MoneyUSSRActivity.this, userSession.getProfile());
            }
        });

        Button qiwiBtn = (Button) ViewFinder.find(this, R.id.qiwi_btn);
        qiwiBtn.setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override
            public void onClicked(View view) {
                MoneyQiwiActivity.start(MoneyUSSRActivity.this);
            }
        });

        Button wmBtn = (Button) ViewFinder.find(this, R.id.webmoney_btn);
        wmBtn.setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override
            public void onClicked(View view) {
                MoneyWMActivity.start(MoneyUSSRActivity.this);
            }
        });

        Button smsBtn = (Button) ViewFinder.find(this, R.id.sms_btn);
        smsBtn.setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override
            public void onClicked(View view) {
                MoneySMSActivity.start(MoneyUSSRActivity.this);
            }
        });

        Button mcBtn = (Button) ViewFinder.find(this, R.id.mc_btn);
        mcBtn.setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override
            public void onClicked(View view) {
                MoneyMCActivity.start(MoneyUSSRActivity.this);
            }
        });

        AppConfig config = userSession.getConfig();

        // Free points appear only when an invite earns more than zero points; 0 or less hides the
        // button.
        setButtonVisible(freePointsBtn, userSession.getInvitationSettings().getPointsPerInvite() > 0);
        // SMS needs both telephony on the device and the config flag; Qiwi, mobile commerce and
        // WebMoney depend on the config alone.
        setButtonVisible(smsBtn, UiUtils.hasTelephony(this) && config.isSms());
        setButtonVisible(qiwiBtn, config.isQiwi());
        setButtonVisible(mcBtn, config.isMc());
        setButtonVisible(wmBtn, config.isWebmoney());

    }

    @Override
    protected void onResume() {
        super.onResume();
        balance = userSession.getBalance();
        showBalance(balance);
    }

    protected void showBalance(int money) {
        // account_format takes the balance as its single argument.
        accountView.setText(getResources().getString(R.string.account_format, money));
    }
}
