/*
 * Takes a WebMoney purse number and opens the option list for that purse's type. onResume requests
 * the purse types. If any exist, it appends the saved purse to the input; otherwise it shows a
 * toast and closes. The next button checks the purse format, saves the purse on app, and picks the
 * options of the type whose prefix matches the purse's first letter, ignoring case. It then starts
 * MoneyWMChooseActivity with those options. A malformed purse shows errorView instead.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevan.net.ApiTask;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.PurchaseOption;
import com.talbevan.meet4u.server.response.WebMoneyPaymentResponse;
import com.talbevan.meet4u.server.response.WebMoneyPurse;
import com.talbevan.util.ViewFinder;
import com.talbevan.OneShotClickListener;

import java.util.List;

public class MoneyWMActivity extends MeetActivity {

    /**
     * The purse types from the price response, each with a prefix and its own options; null until
     * the response arrives.
     */
    List<WebMoneyPurse> walletTypes;
    EditText purseInput;
    TextView errorView;
    /**
     * Set only in the response handler, so until the types arrive each onResume requests them
     * again.
     */
    boolean loaded;

    public static void start(Context context) {
        start(context, MoneyWMActivity.class);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.money_wm_activity);

        purseInput = (EditText) ViewFinder.find(this, R.id.purse);
        errorView = (TextView) ViewFinder.find(this, R.id.error);
        Button next = (Button) ViewFinder.find(this, R.id.next_btn);
        next.setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override
            public void onClicked(View view) {
                String purse = purseInput.getText().toString();
                // Purse number: type letter (R, U or Z) followed by 12 digits.
                if(purse.matches("^[ruzRUZ]\\d{12}$")) {
                    errorView.setVisibility(View.INVISIBLE);
                    app.setWmPurse(purse);
                    List<PurchaseOption> options = null;
                    // For "Z123456789012" this is "Z", which is compared with each type's prefix.
                    String pursePrefix = purse.substring(0, 1);
                    // The types are null until the price request has answered.
                    if (walletTypes != null) {
                        for (WebMoneyPurse walletType : walletTypes) {
                            // Every type is checked and a later match overwrites an earlier one,
                            // so if two types share a prefix the last one wins.
                            options = pursePrefix.equalsIgnoreCase(walletType.getPrefix()) ? walletType.getOptions() : options;

                        }
                    }
                    // With no matching type, or no types yet, options stay null and the tap does
                    // nothing beyond saving the purse.
                    if(options != null) {
                        MoneyWMChooseActivity.start(MoneyWMActivity.this, purse, options);
                    }
                } else {
                    errorView.setVisibility(View.VISIBLE);
                    reset();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!loaded) {
            serverApi.getWmPrice(new ServerCallback(this) {
                @Override
                protected void onResponse(ApiTask task, ApiResponse response) {
                    loaded = true;
                    WebMoneyPaymentResponse paymentResponse = (WebMoneyPaymentResponse) response;
                    walletTypes = paymentResponse.getPurses();
                    if (walletTypes == null || walletTypes.size() == 0) {
                        Toast.makeText(app, R.string.wm_payments_not_available, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        String purse = app.getWmPurse();
                        if (!TextUtils.isEmpty(purse)) {
                            // append keeps any text already typed and adds the saved purse after
                            // it; the field is prefilled only when purse types exist.
                            purseInput.append(purse);
                        }
                    }
                }
            });
        }

    }

}
