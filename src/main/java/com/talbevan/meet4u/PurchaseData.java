/*
 * Holds the five text fields of one purchase and converts them to and from a JSON object with
 * matching keys. The output of toJson(), read back through fromJson(), yields the same values.
 */
package com.talbevan.meet4u;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
    private final String orderId;
    private final String productId;
    private final String userId;
    private final String purchaseToken;
    private final String iabJson;

    public PurchaseData(String orderId, String productId, String userId, String purchaseToken, String iabJson) {
        this.orderId = orderId;
        this.productId = productId;
        this.userId = userId;
        this.purchaseToken = purchaseToken;
        this.iabJson = iabJson;
    }

    public static PurchaseData fromJson(String pendingPurchaseJson) throws JSONException {
        JSONObject json = new JSONObject(pendingPurchaseJson);
        // optString yields an empty string for a missing key, so absent fields come back empty
        // rather than null; only text that is not valid JSON throws.
        String orderId = json.optString("orderId");
        String productId = json.optString("productId");
        String userId = json.optString("userId");
        String purchaseToken = json.optString("purchaseToken");
        String iabJson = json.optString("iabJson");
        return new PurchaseData(orderId, productId, userId, purchaseToken, iabJson);
    }

    public String getIabJson() {
        return iabJson;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Android's JSONObject.put drops the key when the value is null, so a null field is
        // omitted here and reads back as an empty string.
        json.put("orderId", orderId);
        json.put("productId", productId);
        json.put("userId", userId);
        json.put("purchaseToken", purchaseToken);
        json.put("iabJson", iabJson);
        return json;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getUserId() {
        return userId;
    }

    public String getProductId() {
        return productId;
    }
}
