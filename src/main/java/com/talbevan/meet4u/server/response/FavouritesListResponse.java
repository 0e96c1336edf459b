/*
 * Builds the inherited items list from the "user" entries inside the "favourites" child object,
 * one Profile each, without calling the base-class parse.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ListResponse;
import com.talbevan.meet4u.server.Profile;

import java.util.ArrayList;

import org.json.JSONObject;

public class FavouritesListResponse extends ListResponse<Profile> {
    @Override
    public void parse(JSONObject js) {
        JSONObject jList = getChildObject(js, "favourites");
        items = new ArrayList<Profile>();
        JsonUtils.parseList(jList, "user", items, new Profile());
    }
}
