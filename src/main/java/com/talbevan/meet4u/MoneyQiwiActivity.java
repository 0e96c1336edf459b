/*
 * Lists the Qiwi payment options from the server and buys the one tapped, billed to a phone
 * number. onResume fetches the options and has showPrices list them, with this activity handling
 * the taps. onClick(View) records the product id and shows a PhoneInputDialog prefilled with a
 * saved or device number. onResult stores the number and posts the purchase. Any non-null message
 * that comes back is shown in a dialog whose listener is this activity; onClick(DialogInterface,
 * int) then finishes it.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.talbevan.net.ApiTask;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.PurchaseOption;
import com.talbevan.meet4u.server.response.PaymentResultResponse;
import com.talbevan.meet4u.server.response.QiwiPaymentResponse;
import com.talbevan.util.ViewFinder;

import java.util.List;

public class MoneyQiwiActivity extends MeetActivity implements DialogInterface.OnClickListener, View.OnClickListener, ResponseListener {

    private String phoneNumber;
    private String selectedProductId;
    ViewGroup contentContainer;
    /**
     * Becomes true only when the price response is handled, so a request that has not answered yet
     * is sent again on the next onResume.
     */
    boolean loaded;

    public static void start(Context context) {
        start(context, MoneyQiwiActivity.class);
    }

    @Override
    public void onResult(String targetMobile) {
        phoneNumber = targetMobile;
        // The stored number becomes the prefilled value the next time an option is tapped.
        app.setQiwiNumber(phoneNumber);

        // selectedProductId comes from the option tapped in onClick(View), which always runs before
        // the phone dialog.
        serverApi.purchaseQiwi(phoneNumber, selectedProductId, new ServerCallback(this) {
            @Override
            protected void onResponse(ApiTask task, ApiResponse response) {
                PaymentResultResponse payment = (PaymentResultResponse) response;
                // A null message means no dialog, and the screen is left as it is.
                String url = payment.getMessage();
                if (url != null) {
                    showMessageDialog(R.string.qiwi, url, MoneyQiwiActivity.this);
                }
            }
        });
    }

    public void onClick(DialogInterface dialog, int which) {
        finish();
    }

    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.money) {
            // Expects a PurchaseOption in the tag of the tapped option view; any other tag fails
            // the cast.
            PurchaseOption price = (PurchaseOption) view.getTag();
            selectedProductId = price.getProductId();

            String number = app.getQiwiNumber();
            // The saved Qiwi number takes priority; getPhoneNumber() is only the fallback for a
            // null or empty one.
            if(TextUtils.isEmpty(number)) {
                number = getPhoneNumber();
            }

            new PhoneInputDialog(this).show(this, number);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.money_price_activity);
        contentContainer = (ViewGroup) ViewFinder.find(this, R.id.content);
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        toolbar.setTitle(R.string.qiwi);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!loaded) {
            contentContainer.removeAllViews();
            serverApi.getQiwiPrice(new ServerCallback(this) {
                @Override
                protected void onResponse(ApiTask task, ApiResponse response) {
                    loaded = true;
                    QiwiPaymentResponse paymentResponse = (QiwiPaymentResponse) response;
                    List<PurchaseOption> list = paymentResponse.getOptions();

                    // With no options the method counts as unavailable, so a toast on the
                    // application context reports it and the screen closes.
                    if (list == null || list.size() == 0) {
                        Toast.makeText(app, R.string.qiwi_payments_not_available, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        showPrices(list, contentContainer, MoneyQiwiActivity.this);
                    }
                }
            });
        }

    }
}
