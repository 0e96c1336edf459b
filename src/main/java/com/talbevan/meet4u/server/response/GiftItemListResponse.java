/*
 * Reads the "gift" entries under the "gifts" child object into a new items list, so a repeated
 * parse never keeps entries from an earlier reply.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ListResponse;

import java.util.ArrayList;

import org.json.JSONObject;

public class GiftItemListResponse extends ListResponse<GiftItem> {
    @Override
    public void parse(JSONObject js) {
        JSONObject jGifts = getChildObject(js, "gifts");
        items = new ArrayList<GiftItem>();
        // Entries are GiftItem records from gifts, unlike GiftListResponse, which reads Gift from
        // userGifts.
        JsonUtils.parseList(jGifts, "gift", items, new GiftItem());
    }
}
