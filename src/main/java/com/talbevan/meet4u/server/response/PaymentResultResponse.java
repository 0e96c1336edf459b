/*
 * Takes the "@message" text from a "paymentResult" object. Without that object the message is
 * null; with the object but no attribute it is an empty string.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.meet4u.server.ApiResponse;

import org.json.JSONObject;

public class PaymentResultResponse extends ApiResponse {
    private String message;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        JSONObject result = json.optJSONObject("paymentResult");
        if (result != null) {
            message = result.optString("@message");
        }
    }

    public String getMessage() {
        return message;
    }
}
