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
        JSONObject json2 = getChildObject(json, "ratingList");
        // Missing attributes read as 0.
        firstPlacePoints = json2.optInt("@firstPlacePoints");
        myBidsSum = json2.optInt("@myBidsSum");

        // items is replaced on every parse, not appended to.
        items = new ArrayList<Profile>();
        JsonUtils.parseList(json2, "user", items, new Profile());
    }
}
