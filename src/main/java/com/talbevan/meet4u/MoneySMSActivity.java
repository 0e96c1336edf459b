/*
 * Sells points by SMS, with the messages grouped by country. onResume fetches the country list. If
 * a country is flagged as default, its messages are listed at once. Otherwise one button per
 * country is shown, and tapping a country lists its messages and flips from the country list to
 * the message container. Tapping a message stores it in selectedOption and opens a yes/no dialog.
 * Yes sends the SMS through SmsManager and then reports the same number and text to the server,
 * showing any message it returns.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.talbevan.net.ApiTask;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.response.PaymentResultResponse;
import com.talbevan.meet4u.server.response.SmsCountry;
import com.talbevan.meet4u.server.response.SmsMessage;
import com.talbevan.meet4u.server.response.SmsPaymentResponse;
import com.talbevan.util.ViewFinder;

import java.util.List;

public class MoneySMSActivity extends MeetActivity implements DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Filled from the price response and null until then; findDefaultCountry and showCountries
     * index into it, so they run only after it is set.
     */
    List<SmsCountry> countries;
    ViewGroup countryList;
    ViewGroup smsContainer;
    boolean loaded;
    /**
     * The message tapped last; it is set before the confirmation dialog is built, and the dialog's
     * positive button reads it.
     */
    private SmsMessage selectedOption;
    /**
     * Created in onCreate with a fade-out and a fade-in animation, and used to switch from the
     * country list to the messages.
     */
    private ViewFlipAnimator countryTransition;

    public static void start(Context context) {
        start(context, MoneySMSActivity.class);
    }

    private void sendSms(String number, String text) {
        // No sent or delivery PendingIntent is passed, so the result of the send is never reported
        // back to this code.
        SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
    }

    // Returns the first country flagged as current, or null if there is none.
    final SmsCountry findDefaultCountry() {
        for (int i = 0; i < countries.size(); i++) {
            final SmsCountry country = countries.get(i);
            if (country.isDefault()) {
                return country;
            }
        }
        return null;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The SMS is sent before the server call, and both use the same number and text.
        sendSms(selectedOption.getSmsNumber(), selectedOption.getSmsText());

        serverApi.purchaseSms(selectedOption.getSmsNumber(), selectedOption.getSmsText(), new ServerCallback(this) {
            @Override
            protected void onResponse(ApiTask task, ApiResponse response) {
                PaymentResultResponse payment = (PaymentResultResponse) response;
                String url = payment.getMessage();
                if (url != null) {
                    // The listener is null rather than this, because this activity's
                    // onClick(DialogInterface, int) sends the SMS.
                    showMessageDialog(R.string.sms, url, null);
                }
            }
        });
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.country) {
            final SmsCountry country = (SmsCountry) view.getTag();
            // Lists the chosen country's messages with this activity as listener, so a tap on one
            // lands in the R.id.money branch below.
            showPrices(country.getMessages(), smsContainer, this);
            countryTransition.flip(countryList, smsContainer);
        } else if(id == R.id.money) {
            selectedOption = (SmsMessage) view.getTag();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.sms);
            // send_sms_format takes the number, then the text, so the user sees exactly what will
            // be sent.
            builder.setMessage(getResources().getString(R.string.send_sms_format, selectedOption.getSmsNumber(), selectedOption.getSmsText()));
            builder.setPositiveButton(R.string.yes, this);
            // Only "yes" has a listener; "no" just closes the dialog.
            builder.setNegativeButton(R.string.no, null);
            builder.show();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.money_sms_activity);
        countryList = (ViewGroup) ViewFinder.find(this, R.id.countries);
        smsContainer = (ViewGroup) ViewFinder.find(this, R.id.content);


        // Both lists start hidden, and the response handler decides which one to show.
        countryList.setVisibility(View.GONE);
        smsContainer.setVisibility(View.GONE);

        countryTransition = new ViewFlipAnimator(this, R.anim.fade_out, R.anim.fade_in);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!loaded) {
            smsContainer.removeAllViews();
            serverApi.getSmsPrice(new ServerCallback(this) {
                @Override
                protected void onResponse(ApiTask task, ApiResponse response) {
                    // The flag is set only on a response, so showCountries, which appends buttons,
                    // runs at most once per instance.
                    loaded = true;
                    SmsPaymentResponse paymentResponse = (SmsPaymentResponse) response;
                    countries = paymentResponse.getCountries();
                    if (countries == null || countries.size() == 0) {
                        Toast.makeText(app, R.string.sms_payments_not_available, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        SmsCountry country = findDefaultCountry();
                        // With no default country the user picks one first; with one, its messages
                        // are shown straight away.
                        if (country == null) {
                            countryList.setVisibility(View.VISIBLE);
                            showCountries();
                            smsContainer.setVisibility(View.GONE);
                        } else {
                            countryList.setVisibility(View.GONE);
                            smsContainer.setVisibility(View.VISIBLE);
                            showPrices(country.getMessages(), smsContainer, MoneySMSActivity.this);
                        }
                    }
                }
            });
        }

    }

    // Fills the country list with one button per country.
    protected void showCountries() {
        for (int i = 0; i < countries.size(); i++) {
            final SmsCountry country = countries.get(i);
            // Inflating with attachToRoot false and then calling addView gives each button the
            // list's layout params and adds it exactly once.
            Button countryBtn = (Button) getLayoutInflater().inflate(R.layout.country_button, countryList, false);
            countryBtn.setText(country.getName());
            countryBtn.setTag(country);
            countryBtn.setOnClickListener(this);
            countryList.addView(countryBtn);
        }
    }
}
