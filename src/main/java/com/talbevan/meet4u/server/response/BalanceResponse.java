/*
 * Reads the points balance from the "balance" object after the base fields. Without that object
 * both values keep their defaults: not available and 0 points.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.meet4u.server.ApiResponse;

import org.json.JSONObject;

public class BalanceResponse extends ApiResponse {
    private boolean available;
    private int points;

    public boolean isAvailable() {
        return available;
    }

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        JSONObject json1 = json.optJSONObject("balance");
        if (json1 != null) {
            // A balance with no "@unavailable" flag counts as available.
            available = !json1.optBoolean("@unavailable", false);
            points = json1.optInt("@points");
        }
    }

    public int getPoints() {
        return points;
    }
}
