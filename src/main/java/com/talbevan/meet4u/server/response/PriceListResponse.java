/*
 * Reads two independent sections of a response. "priceList" supplies the version, currency, price
 * items and look-at-me rules, and "subscriptions" supplies the products. Each section's fields
 * stay null when that section is absent, so a reply may carry prices without subscriptions or the
 * reverse.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.BaseItem;
import com.talbevan.meet4u.server.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceListResponse extends ApiResponse {
    private String version;
    private List<BaseItem> prices;
    private String lookAtMeRules;
    private List<Product> subscriptions;
    private String currency;

    public List<Product> getSubscriptions() {
        return subscriptions;
    }

    public String getLookAtMeRules() {
        return lookAtMeRules;
    }

    @Override
    public void parse(JSONObject json) {
        super.parse(json);

        JSONObject json1 = json.optJSONObject("priceList");
        if (json1 != null) {
            version = json1.optString("@version");
            currency = json1.optString("@currency");

            // The list is created before parsing, so it exists whenever priceList exists, even if
            // nothing is added to it.
            prices = new ArrayList<BaseItem>();
            JsonUtils.parseList(JsonUtils.getArray(json1, "price"), prices, new BaseItem());

            // Unlike the other priceList values, this key carries no "@" prefix.
            lookAtMeRules = json1.optString("lookAtMeRules");
        }
        json1 = json.optJSONObject("subscriptions");
        if (json1 != null) {
            subscriptions = new ArrayList<Product>();

            JSONArray array = JsonUtils.getArray(json1, "subscription");
            JsonUtils.parseList(array, subscriptions, new Product());
        }
    }

    public String getCurrency() {
        return currency;
    }

    public List<BaseItem> getPrices() {
        return prices;
    }
}
