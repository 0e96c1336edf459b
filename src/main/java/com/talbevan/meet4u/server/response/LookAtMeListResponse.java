/*
 * Reads everything from the "ratingList" child object rather than the top level: two integer
 * totals under "@"-prefixed keys, and the "user" entries as Profile items.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ListResponse;
import com.talbevan.meet4u.server.Profile;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Rating list of profiles plus totals from the "ratingList" section.
 */
public class LookAtMeListResponse extends ListResponse<Profile> {
    private int firstPlacePoints;
    private int myBidsSum;

    public int getMyBidsSum() {
        return myBidsSum;
    }

    @Override
    public void parse(JSONObject json) {
        // Both totals and the list come from this child; keys at the top level of the reply are
        // ignored.
        JSONObject ratingList = getChildObject(json, "ratingList");
        // Missing attributes read as 0.
        firstPlacePoints = ratingList.optInt("@firstPlacePoints");
        myBidsSum = ratingList.optInt("@myBidsSum");

        // items is replaced on every parse, not appended to.
        items = new ArrayList<Profile>();
        JsonUtils.parseList(ratingList, "user", items, new Profile());
    }
}
