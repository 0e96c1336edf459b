/*
 * Parses a single-user reply from either JSON or XML. Both forms run the base parse and then fill
 * the same Profile from the "user" child.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.json.JsonUtils;
import com.talbevan.xml.XmlUtils;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class UserResponse extends ApiResponse {
    private Profile user;

    /**
     * The default form creates its Profile up front, so it never starts with a null user; the
     * other constructor lets a caller's Profile be filled in place.
     */
    public UserResponse() {
        user = new Profile();
    }

    public UserResponse(Profile user) {
        this.user = user;
    }

    @Override
    public void parse(JSONObject js) {
        super.parse(js);
        JsonUtils.parseChild(js, "user", user);
    }

    @Override
    public void parse(Element e) {
        super.parse(e);
        XmlUtils.parseChild(e, "user", user);
    }

    public Profile getUser() {
        return user;
    }
}
