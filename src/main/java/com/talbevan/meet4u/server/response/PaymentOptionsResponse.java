/*
 * Reads the point-purchase options listed under "mobileCommercePaymentInfo" and "BuyPoints".
 * options stays null unless both the info object and the array exist.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.PurchaseOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentOptionsResponse extends ApiResponse {
    private List<PurchaseOption> options;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        JSONObject info = json.optJSONObject("mobileCommercePaymentInfo");
        if (info != null) {
            JSONArray array = JsonUtils.getArray(info, "BuyPoints");
            if (array != null) {
                // 5 is only the starting capacity; further options are still appended.
                options = new ArrayList<PurchaseOption>(5);
                JsonUtils.parseList(array, options, new PurchaseOption());
            }
        }
    }

    public List<PurchaseOption> getOptions() {
        return options;
    }
}
