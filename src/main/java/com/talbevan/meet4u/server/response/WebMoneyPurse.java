/*
 * Holds one purse entry: a "@prefix" string and an optional "BuyPoints" array of PurchaseOption,
 * the same array key the purchase-info reply reads.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.PurchaseOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebMoneyPurse implements JsonParsable {
    private String prefix;
    private List<PurchaseOption> options;

    // Returns a fresh, empty instance used as a parsing prototype.
    public WebMoneyPurse copy() {
        return new WebMoneyPurse();
    }

    public List<PurchaseOption> getOptions() {
        return options;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Returns a blank WebMoneyPurse through copy, holding neither this purse's prefix nor its
     * options.
     */
    @Override
    public Chainable newInstance() {
        return copy();
    }

    @Override
    public void parse(JSONObject js) {
        prefix = js.optString("@prefix");
        JSONArray jOptions = JsonUtils.getArray(js, "BuyPoints");
        // options stays null if the purse has no "BuyPoints" array, so getOptions may return null.
        if (jOptions != null) {
            options = new ArrayList<PurchaseOption>(5);
            JsonUtils.parseList(jOptions, options, new PurchaseOption());
        }
    }
}
