/*
 * Parses WebMoney payment info: each entry in the "purse" array under "webMoneyPaymentInfo"
 * becomes a WebMoneyPurse holding its own purchase options.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebMoneyPaymentResponse extends ApiResponse {
    private List<WebMoneyPurse> purses;

    @Override
    public void parse(JSONObject js) {
        super.parse(js);
        JSONObject jInfo = js.optJSONObject("webMoneyPaymentInfo");
        // purses stays null unless both "webMoneyPaymentInfo" and its "purse" array are present;
        // the initial capacity of 3 only sets the list's starting size.
        if (jInfo != null) {
            JSONArray jPurses = JsonUtils.getArray(jInfo, "purse");
            if (jPurses != null) {
                purses = new ArrayList<WebMoneyPurse>(3);
                JsonUtils.parseList(jPurses, purses, new WebMoneyPurse());
            }
        }
    }

    public List<WebMoneyPurse> getPurses() {
        return purses;
    }
}
