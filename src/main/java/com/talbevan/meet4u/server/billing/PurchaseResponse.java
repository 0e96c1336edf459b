/*
 * Extends the balance parse with the envelope status. super.parse runs first, so the balance
 * fields are set before status is read.
 */
package com.talbevan.meet4u.server.billing;

import com.talbevan.meet4u.server.response.BalanceResponse;

import org.json.JSONObject;

/**
 * The server's answer to a reported store purchase: the envelope status ("accepted" once the
 * order is booked) and, when sent, the new points balance.
 */
public class PurchaseResponse extends BalanceResponse {
    private String status;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        status = json.optString("@status");
    }

    public String getStatus() {
        return status;
    }

    /**
     * Only forwards to BalanceResponse.isAvailable, giving purchase code a name that says what the
     * check means here.
     */
    public boolean hasPoints() {
        return isAvailable();
    }
}
