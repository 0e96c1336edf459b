/*
 * Describes one purchasable item parsed from a JSON object, and orders items by an integer sort
 * key. compareTo casts its argument to BaseItem and hands it to compareBySortKey, so comparing
 * against any other type throws ClassCastException. create and newInstance give an empty item for
 * a later parse call.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;

import java.io.Serializable;

import org.json.JSONObject;

public class BaseItem implements JsonParsable, Serializable, Comparable {
    private long itemId;
    private String serviceName;
    private String durationUnits;
    private int duration;
    private int costInPoints;
    private int sortKey;
    private String directProductId;

    public int getDuration() {
        return duration;
    }

    @Override
    public int compareTo(Object another) {
        BaseItem other = (BaseItem) another;
        return compareBySortKey(other);
    }

    public String getDurationUnits() {
        return durationUnits;
    }

    public String getDirectProductId() {
        return directProductId;
    }

    public int getCostInPoints() {
        return costInPoints;
    }

    public int compareBySortKey(BaseItem o) {
        // Keys 3 and 7 give -4, so the item with key 3 sorts first; equal keys give 0.
        return this.sortKey - o.sortKey;
    }

    @Override
    public Chainable newInstance() {
        return create();
    }

    @Override
    public void parse(JSONObject json) {
        // Absent keys read as 0 for numbers and as an empty string for text, so an item with no
        // sort key sorts as key 0.
        itemId = json.optLong("@id");
        serviceName = json.optString("@serviceName");
        durationUnits = json.optString("@durationUnits");
        duration = json.optInt("@duration");
        costInPoints = json.optInt("@costInPoints");
        sortKey = json.optInt("@sortKey");
        directProductId = json.optString("@directProductId");
    }

    public BaseItem create() {
        return new BaseItem();
    }

    public String getServiceName() {
        return serviceName;
    }

    public long getItemId() {
        return itemId;
    }
}
