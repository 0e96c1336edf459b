/*
 * Fills the inherited items list with a Guest for each "guest" entry under the "guests" child
 * object.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ListResponse;

import java.util.ArrayList;

import org.json.JSONObject;

public class GuestListResponse extends ListResponse<Guest> {
    @Override
    public void parse(JSONObject js) {
        JSONObject jList = getChildObject(js, "guests");
        items = new ArrayList<Guest>();
        JsonUtils.parseList(jList, "guest", items, new Guest());
    }
}
