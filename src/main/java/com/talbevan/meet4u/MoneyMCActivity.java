/*
 * Lists the mobile commerce payment options sent by the server and buys the one the user taps,
 * charged to a phone number. onResume requests the options and passes them to showPrices, with
 * this activity as the click listener. onClick(View) keeps the tapped product id and opens a
 * PhoneInputDialog prefilled with a number. onResult then saves that number and sends the
 * purchase. A non-null message in the reply is shown in a dialog whose listener is this activity,
 * and its onClick(DialogInterface, int) finishes the screen.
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
import com.talbevan.meet4u.server.response.PaymentOptionsResponse;
import com.talbevan.meet4u.server.response.PaymentResultResponse;
import com.talbevan.util.ViewFinder;

import java.util.List;

public class MoneyMCActivity extends MeetActivity implements DialogInterface.OnClickListener, View.OnClickListener, ResponseListener {

    private String phoneNumber;
    private String selectedProductId;
    ViewGroup contentContainer;
    /**
     * Set only inside the options response handler, so until a response arrives each onResume
     * clears the container and asks again.
     */
    boolean loaded;

    public static void start(Context context) {
        start(context, MoneyMCActivity.class);
    }

    @Override
    public void onResult(String targetMobile) {
        phoneNumber = targetMobile;
        // Saving the number here lets the next onClick(View) prefill the dialog with it.
        app.setMcNumber(phoneNumber);

        // selectedProductId is set in onClick(View) before the phone dialog opens, so it holds the id
        // of the option tapped last.
        serverApi.purchaseMc(phoneNumber, selectedProductId, new ServerCallback(this) {
            @Override
            protected void onResponse(ApiTask task, ApiResponse response) {
                PaymentResultResponse payment = (PaymentResultResponse) response;
                // The reply's message is held as url; when it is null no dialog appears and the
                // activity stays open.
                String url = payment.getMessage();
                if (url != null) {
                    showMessageDialog(R.string.mobile_commerce, url, MoneyMCActivity.this);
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
            // The tapped view's tag must hold a PurchaseOption, otherwise the cast fails.
            PurchaseOption price = (PurchaseOption) view.getTag();
            selectedProductId = price.getProductId();

            String number = app.getMcNumber();
            // A number saved by an earlier onResult wins; getPhoneNumber() is asked only when that
            // is null or empty.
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
        toolbar.setTitle(R.string.mobile_commerce);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!loaded) {
            contentContainer.removeAllViews();
            serverApi.getMcPrice(new ServerCallback(this) {
                @Override
                protected void onResponse(ApiTask task, ApiResponse response) {
                    loaded = true;
                    PaymentOptionsResponse paymentResponse = (PaymentOptionsResponse) response;
                    List<PurchaseOption> list = paymentResponse.getOptions();
                    // A missing or empty list means this method is unavailable. The toast uses the
                    // application context, so it is not bound to the activity that finish() closes
                    // next.
                    if (list == null || list.size() == 0) {
                        Toast.makeText(app, R.string.mc_payments_not_available, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        showPrices(list, contentContainer, MoneyMCActivity.this);
                    }
                }
            });
        }

    }
}
