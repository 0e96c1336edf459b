/*
 * Parses a rating reply into three parts read independently. The "users" list fills the inherited
 * items, optional separators come from "separators", and an optional "ratingList" supplies
 * first-place points and its own user list.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ListResponse;
import com.talbevan.meet4u.server.Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RatingListResponse extends ListResponse<Profile> {
    private List<SeparatorItem> separators;

    private int firstPlacePoints;
    private List<Profile> rankingUsers;

    public List<SeparatorItem> getSeparators() {
        return separators;
    }

    @Override
    public void parse(JSONObject js) {
        JSONObject jList = getChildObject(js, "users");
        items = new ArrayList<Profile>();
        JsonUtils.parseList(jList, "user", items, new Profile());
        JSONArray jSeparators = JsonUtils.getJsonArray(js, "separators", "separator");
        // separators stays null when the reply has no "separators" array, unlike items, which is
        // always a new list.
        if (jSeparators != null) {
            separators = new ArrayList<SeparatorItem>();
            JsonUtils.parseList(jSeparators, separators, new SeparatorItem());
        }

        JSONObject jRatingList = js.optJSONObject("ratingList");
        // The "ratingList" block is handled after and apart from "users", so one reply can fill
        // both profile lists.
        if (jRatingList != null) {
            firstPlacePoints = jRatingList.optInt("@firstPlacePoints");
            rankingUsers = new ArrayList<Profile>();
            JsonUtils.parseList(jRatingList, "user", rankingUsers, new Profile());
        }
    }
}
