// Stands in for the in-app billing helper's purchase (com.a.a.a.a.l, Purchase): the store's JSON for
// one purchase. The helper stand-in never makes one; only a test's own call may.
package com.a.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

public class l {
    private final String itemType;
    private final String originalJson;
    private final String orderId;
    private final String sku;
    private final String developerPayload;
    private final String token;

    /**
     * This takes no signature, unlike the sample Purchase(itemType, json, signature), and it reads
     * no package name, purchase time or state.
     */
    public l(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        token = o.optString("token", o.optString("purchaseToken"));
    }

    /** Item type. */
    public String login() {
        return itemType;
    }

    /** Order id. */
    public String userId() {
        return orderId;
    }

    /** Sku (product id). */
    public String registration() {
        return sku;
    }

    /** Developer payload. */
    public String contactId() {
        return developerPayload;
    }

    /** Purchase token. */
    public String abstract_() {
        return token;
    }

    /** The original JSON. */
    public String id() {
        return originalJson;
    }
}
