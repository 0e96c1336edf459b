/*
 * Holds one guest entry: a user's Profile, a date parsed with the app's date-time format, and a
 * count.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.MeetApp;
import com.talbevan.meet4u.server.Profile;

import java.util.Date;

import org.json.JSONObject;

public class Guest implements JsonParsable {
    private Profile user;
    private int count;
    private Date date;

    // Returns a fresh, empty instance used as a parsing prototype.
    public Guest copy() {
        return new Guest();
    }

    public Date getDate() {
        return date;
    }

    public Profile getUser() {
        return user;
    }

    @Override
    public Chainable newInstance() {
        return copy();
    }

    @Override
    public void parse(JSONObject js) {
        // A new Profile is made on every parse, so parsing again never writes into a Profile that
        // getUser returned earlier.
        user = new Profile();
        JsonUtils.parseChild(js, "user", user);
        date = JsonUtils.getDate(js, "date", MeetApp.DATE_TIME_FORMAT);
        // count reads 0 when the key is absent.
        count = js.optInt("count");
    }
}
