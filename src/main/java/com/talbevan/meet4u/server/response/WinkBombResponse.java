/*
 * Reads the base fields, then "@count" and "@points" from an optional "winkBombResult" object;
 * only the count has a getter.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.meet4u.server.ApiResponse;

import org.json.JSONObject;

public class WinkBombResponse extends ApiResponse {
    private int count;
    private int points;

    @Override
    public void parse(JSONObject js) {
        super.parse(js);
        JSONObject winkBombResult = js.optJSONObject("winkBombResult");
        // Without that object, both values stay 0 on a new response.
        if (winkBombResult != null) {
            count = winkBombResult.optInt("@count");
            points = winkBombResult.optInt("@points");
        }
    }

    public int getCount() {
        return count;
    }
}
