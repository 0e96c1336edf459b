/*
 * Fills the inherited items list with a Profile for each "contact" entry inside the "contacts"
 * child object; the base-class parse is not called here.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ListResponse;
import com.talbevan.meet4u.server.Profile;

import java.util.ArrayList;

import org.json.JSONObject;

public class ContactListResponse extends ListResponse<Profile> {
    @Override
    public void parse(JSONObject js) {
        JSONObject jList = getChildObject(js, "contacts");
        items = new ArrayList<Profile>();
        JsonUtils.parseList(jList, "contact", items, new Profile());
    }
}
