/*
 * Parses a vote list: after the base fields are read, the "user" array under "voteList", found
 * through JsonUtils.getJsonArray, becomes a list of Profile.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoteListResponse extends ApiResponse {
    private List<Profile> users;

    @Override
    public void parse(JSONObject js) {
        super.parse(js);
        JSONArray jUsers = JsonUtils.getJsonArray(js, "voteList", "user");
        // users stays null when no such array exists, so getUsers may return null.
        if (jUsers != null) {
            users = new ArrayList<Profile>();
            JsonUtils.parseList(jUsers, users, new Profile());
        }
    }

    public List<Profile> getUsers() {
        return users;
    }
}
