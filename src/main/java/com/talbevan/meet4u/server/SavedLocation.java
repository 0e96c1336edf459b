/*
 * Holds a chosen country, region and city by id and name, built either through the six-argument
 * constructor or by parse from JSON. parse fills only those six fields; the display name and
 * version are set separately through their setters, and parse leaves them untouched. create and
 * newInstance give an empty location for a later parse call.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;

import java.io.Serializable;

import org.json.JSONObject;

public class SavedLocation implements JsonParsable, Serializable {
    private String countryName;
    private long countryId;
    private String regionName;
    private String cityName;
    private long regionId;
    private long cityId;
    private String displayName;
    private String version;

    /**
     * Leaves ids at 0 and names null until parse fills them.
     */
    public SavedLocation() {
    }

    public SavedLocation(long countryId, String countryName, long regionId, String regionName, long cityId, String cityName) {
        this.countryId = countryId;
        this.countryName = countryName;
        this.regionId = regionId;
        this.regionName = regionName;
        this.cityId = cityId;
        this.cityName = cityName;
    }

    public String getRegionName() {
        return regionName;
    }

    public long getRegionId() {
        return regionId;
    }

    public String getCityName() {
        return cityName;
    }

    public SavedLocation create() {
        return new SavedLocation();
    }

    public long getCityId() {
        return cityId;
    }

    @Override
    public Chainable newInstance() {
        return create();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public void parse(JSONObject json) {
        // A missing id reads as -1 rather than 0; missing names read as empty strings.
        countryId = json.optLong("@countryId", -1);
        countryName = json.optString("@countryName");
        regionId = json.optLong("@regionId", -1);
        regionName = json.optString("@regionName");
        cityId = json.optLong("@cityId", -1);
        cityName = json.optString("@cityName");
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCountryName() {
        return countryName;
    }

    public long getCountryId() {
        return countryId;
    }

    /**
     * The cities list version this location was chosen from.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
