/*
 * Holds a text marker at a global index in a list, ordered by that index through compareTo.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;

import org.json.JSONObject;

public class SeparatorItem implements JsonParsable, Comparable {
    private String text;
    private int globalIndex;

    // Returns a fresh, empty instance used as a parsing prototype.
    public SeparatorItem copy() {
        return new SeparatorItem();
    }

    public int getGlobalIndex() {
        return globalIndex;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the difference of the two indexes: for indexes 3 and 7 it returns -4, so the item at
     * 3 sorts first.
     */
    public int compareByIndex(SeparatorItem another) {
        return globalIndex - another.globalIndex;
    }

    @Override
    public Chainable newInstance() {
        return copy();
    }

    @Override
    public void parse(JSONObject js) {
        text = js.optString("@text");
        globalIndex = js.optInt("@globalIndex");
    }

    /**
     * The raw Comparable takes Object, so passing anything other than a SeparatorItem throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        return compareByIndex((SeparatorItem) another);
    }
}
