/*
 * Fills the inherited items list with a Gift for each "gift" entry inside the "userGifts" child
 * object, using a blank Gift as the prototype.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.Gift;
import com.talbevan.meet4u.server.ListResponse;

import java.util.ArrayList;

import org.json.JSONObject;

public class GiftListResponse extends ListResponse<Gift> {

    @Override
    public void parse(JSONObject js) {
        JSONObject jObject = getChildObject(js, "userGifts");
        items = new ArrayList<Gift>();
        JsonUtils.parseList(jObject, "gift", items, new Gift());
    }
}
