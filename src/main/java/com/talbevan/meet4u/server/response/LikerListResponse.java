/*
 * Fills the inherited items list with a Profile for each "user" entry under the "likers" child
 * object, skipping the base-class parse.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ListResponse;
import com.talbevan.meet4u.server.Profile;

import java.util.ArrayList;

import org.json.JSONObject;

public class LikerListResponse extends ListResponse<Profile> {
    @Override
    public void parse(JSONObject js) {
        JSONObject jLikers = getChildObject(js, "likers");
        items = new ArrayList<Profile>();
        JsonUtils.parseList(jLikers, "user", items, new Profile());
    }
}
