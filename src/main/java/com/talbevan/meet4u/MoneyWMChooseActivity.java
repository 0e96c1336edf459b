/*
 * Shows the WebMoney options for one purse and buys the one tapped. start stores the options on
 * the user session and the purse in the intent, and onCreate reads both back and lists the options
 * with this activity as click listener. A tapped option sends a purchase for the purse and its
 * product id. A non-null message in the reply is shown in a dialog whose listener is this
 * activity, and its onClick(DialogInterface, int) finishes the screen.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.StringExtra;
import com.talbevan.meet4u.server.PurchaseOption;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.response.PaymentResultResponse;

import java.util.List;

public class MoneyWMChooseActivity extends MeetActivity implements DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * start writes the purse into the intent under this extra, and onCreate reads it back.
     */
    private static final StringExtra purseKey = new StringExtra("purse");

    private ViewGroup contentContainer;
    private String purse;

    public static void start(Context context, String purse, List<PurchaseOption> options) {
        // The options go through the session rather than the intent, so they must be set before
        // the activity is created.
        MeetApp.getInstance().getUserSession().setOptions(options);
        Intent intent = new Intent(context, MoneyWMChooseActivity.class);
        purseKey.put(intent, purse);
        context.startActivity(intent);
    }

    public void onClick(DialogInterface dialog, int which) {
        finish();
    }

    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.money) {
            // The tag must be a PurchaseOption; the option views are expected to carry one.
            PurchaseOption price = (PurchaseOption) view.getTag();
            String productId = price.getProductId();

            serverApi.purchaseWm(purse, productId, new ServerCallback(this) {

                @Override
                protected void onResponse(ApiTask task, ApiResponse response) {
                    PaymentResultResponse payment = (PaymentResultResponse) response;
                    String url = payment.getMessage();
                    // A null message shows nothing, and the list stays open for another choice.
                    if(url != null) {
                        MoneyWMChooseActivity.this.showMessageDialog(R.string.webmoney, url, MoneyWMChooseActivity.this);
                    }
                }

            });


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.money_price_activity);
        contentContainer = (ViewGroup) ViewFinder.find(this, R.id.content);

        Intent intent = getIntent();
        purse = purseKey.get(intent);

        // Lists whatever start last put in the session.
        showPrices(userSession.getOptions(), contentContainer, this);
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        toolbar.setTitle(R.string.webmoney);
    }
}
