/*
 * Holds app settings read from one JSON object whose keys carry a leading "@". parse fills every
 * field, and the getters expose them. The pipe-separated payment string becomes separate flags,
 * and the ad flag is stored inverted. newInstance returns a new empty AppConfig built by create.
 */
package com.talbevan.meet4u.server;

import android.text.TextUtils;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;

import java.io.Serializable;

import org.json.JSONObject;

public class AppConfig implements JsonParsable, Serializable {

    private boolean showEthnicity;
    private String productsVersion;
    private String priceListVersion;
    private boolean freeGiftsPresent;
    private boolean recordAudioEnabled;
    /**
     * Starts at 60 before parse runs, and parse falls back to 60 again when the key is absent.
     */
    private int maxAudioDurationSec = 60;
    private String citiesVersion;
    private boolean encountersEnabled;
    private String offerProviders;
    private boolean sms;
    private boolean webmoney;
    private boolean qiwi;
    private boolean mc;
    private boolean recordVideoEnabled;
    private boolean adsEnabled;


    public boolean isRecordAudioEnabled() {
        return recordAudioEnabled;
    }

    public int getMaxAudioDurationSec() {
        return maxAudioDurationSec;
    }

    public String getCitiesVersion() {
        return citiesVersion;
    }

    /**
     * The split takes a literal pipe because "|" is escaped for the regex, so "a|b" gives
     * ["a","b"].
     */
    public String[] getOfferProviders() {
        String[] array = offerProviders.split("\\|");
        // Splitting "" yields one empty element, not zero elements, so the isEmpty test is what
        // catches a missing value and swaps in the single built-in provider name.
        if (TextUtils.isEmpty(offerProviders) || array == null || array.length == 0)
            array = new String[]{"Tapjoy"};
        return array;
    }

    public boolean isQiwi() {
        return qiwi;
    }

    public boolean isRecordVideoEnabled() {
        return recordVideoEnabled;
    }

    public boolean isSms() {
        return sms;
    }


    @Override
    public Chainable newInstance() {
        return create();
    }

    @Override
    public void parse(JSONObject element) {
        // optBoolean gives false and optString gives "" when a key is missing, so absent settings
        // read as off or empty rather than null.
        showEthnicity = element.optBoolean("@showEthnicity");
        productsVersion = element.optString("@productsVersion");
        priceListVersion = element.optString("@priceListVersion");
        freeGiftsPresent = element.optBoolean("@freeGiftsPresent");
        maxAudioDurationSec = element.optInt("@maxAudioDurationSec", 60);
        recordAudioEnabled = element.optBoolean("@recordAudioEnabled");
        recordVideoEnabled = element.optBoolean("@recordVideoEnabled");
        citiesVersion = element.optString("@citiesVersion");
        encountersEnabled = element.optBoolean("@encountersEnabled");
        offerProviders = element.optString("@offerProviders");

        String alternatePaymentMethods = element.optString("@alternatePaymentMethods");
        // Matching ignores case and skips unknown names, so "SMS|qiwi|foo" sets only sms and qiwi.
        // These flags are only ever set to true here, so they start false from construction.
        if (!TextUtils.isEmpty(alternatePaymentMethods)) {
            for (String method : alternatePaymentMethods.split("\\|")) {
                if ("sms".equalsIgnoreCase(method)) {
                    sms = true;
                } else if ("webmoney".equalsIgnoreCase(method)) {
                    webmoney = true;
                } else if ("qiwi".equalsIgnoreCase(method)) {
                    qiwi = true;
                } else if ("mc".equalsIgnoreCase(method)) {
                    mc = true;
                }
            }
        }

        // Ads count as enabled unless the server sends adHidden as true, so a missing key leaves
        // ads on.
        adsEnabled = !element.optBoolean("@adHidden");
    }

    public boolean isEncountersEnabled() {
        return encountersEnabled;
    }

    public boolean isWebmoney() {
        return webmoney;
    }

    public String getPriceListVersion() {
        return priceListVersion;
    }

    public boolean isMc() {
        return mc;
    }

    public String getProductsVersion() {
        return productsVersion;
    }

    public AppConfig create() {
        return new AppConfig();
    }
}
