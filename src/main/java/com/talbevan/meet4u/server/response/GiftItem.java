/*
 * Holds one gift entry read from JSON attributes: its id, its cost in points and two image URLs.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;

import org.json.JSONObject;

public class GiftItem implements JsonParsable {
    private int costInPoints;
    private long id;
    private String smallUrl;
    private String largeUrl;

    // Returns a fresh, empty instance used as a parsing prototype.
    public GiftItem copy() {
        return new GiftItem();
    }

    public String getLargeUrl() {
        return largeUrl;
    }

    public long getId() {
        return id;
    }

    public int getCostInPoints() {
        return costInPoints;
    }

    /**
     * newInstance delegates to copy, so both return a blank GiftItem rather than a clone of this
     * object's values.
     */
    @Override
    public Chainable newInstance() {
        return copy();
    }

    @Override
    public void parse(JSONObject js) {
        // When an attribute is missing, optInt and optLong read it as 0.
        costInPoints = js.optInt("@costInPoints");
        id = js.optLong("@id");
        smallUrl = js.optString("@smallUrl");
        largeUrl = js.optString("@largeUrl");
    }
}
