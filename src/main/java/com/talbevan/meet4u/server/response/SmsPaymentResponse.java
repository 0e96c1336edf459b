/*
 * Parses SMS payment info: after the base fields, each entry in the "country" array under
 * "smsPaymentInfo" becomes an SmsCountry with its own messages.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsPaymentResponse extends ApiResponse {
    private List<SmsCountry> countries;

    @Override
    public void parse(JSONObject js) {
        super.parse(js);
        JSONObject jInfo = js.optJSONObject("smsPaymentInfo");
        // countries stays null unless both "smsPaymentInfo" and its "country" array exist.
        if (jInfo != null) {
            JSONArray jCountries = JsonUtils.getArray(jInfo, "country");
            if (jCountries != null) {
                countries = new ArrayList<SmsCountry>(5);
                JsonUtils.parseList(jCountries, countries, new SmsCountry());
            }
        }
    }

    public List<SmsCountry> getCountries() {
        return countries;
    }
}
