/*
 * Parses the payment options: after the base fields, the "BuyPoints" array inside
 * "qiwiPaymentInfo" becomes a list of PurchaseOption.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.PurchaseOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QiwiPaymentResponse extends ApiResponse {
    private List<PurchaseOption> options;

    @Override
    public void parse(JSONObject js) {
        super.parse(js);
        JSONObject jInfo = js.optJSONObject("qiwiPaymentInfo");
        // Unlike BuyInfoResponse, options stays null unless both "qiwiPaymentInfo" and its
        // "BuyPoints" array are present, so getOptions can return null.
        if (jInfo != null) {
            JSONArray jOptions = JsonUtils.getArray(jInfo, "BuyPoints");
            if (jOptions != null) {
                options = new ArrayList<PurchaseOption>(5);
                JsonUtils.parseList(jOptions, options, new PurchaseOption());
            }
        }
    }

    public List<PurchaseOption> getOptions() {
        return options;
    }
}
