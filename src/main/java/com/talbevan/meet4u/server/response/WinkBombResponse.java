package com.talbevan.meet4u.server.response;

import org.json.JSONObject;

public class WinkBombResponse extends JsonResponse {
    private int count;
    private int points;

    @Override
    public void parse(JSONObject js) {
        super.parse(js);
        JSONObject winkBombResult = js.optJSONObject("winkBombResult");
        if (winkBombResult != null) {
            // Missing attributes read as 0 through optInt; without winkBombResult both keep their
            // previous values.
            count = winkBombResult.optInt("@count");
            points = winkBombResult.optInt("@points");
        }
    }

    public int getCount() {
        return count;
    }
}
