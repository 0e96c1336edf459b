/*
 * Parses a purchase-info reply. It reads the base ApiResponse fields first, then an optional "Buy"
 * object whose "@version" value and "BuyPoints" array fill this response.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.PurchaseOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BuyInfoResponse extends ApiResponse {
    private String version;
    private List<PurchaseOption> options;

    @Override
    public void parse(JSONObject js) {
        super.parse(js);
        // The list is created before the "Buy" check, so getOptions returns an empty list rather
        // than null when "Buy" is absent.
        options = new ArrayList<PurchaseOption>(5);
        JSONObject jBuy = js.optJSONObject("Buy");
        if (jBuy != null) {
            version = jBuy.optString("@version");
            JsonUtils.parseList(JsonUtils.getArray(jBuy, "BuyPoints"), options, new PurchaseOption());
        }
    }

    public List<PurchaseOption> getOptions() {
        return options;
    }
}
