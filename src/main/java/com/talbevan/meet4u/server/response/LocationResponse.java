/*
 * Parses a location lookup reply that carries one level of places: countries, regions or cities,
 * with each entry a Tag.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Tag;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationResponse extends ApiResponse {
    private List<Tag> countries;
    private List<Tag> regions;
    private List<Tag> cities;

    public List<Tag> getCities() {
        return cities;
    }

    @Override
    public void parse(JSONObject js) {
        super.parse(js);
        // The checks form a priority chain. Countries win, regions are tried only when there are
        // no countries, and cities only when there are neither, so each parse assigns at most one
        // of the three lists.
        JSONArray jCountries = JsonUtils.getJsonArray(js, "countries", "country");
        // The lists that were not matched are left untouched, so on a new response the other two
        // getters return null.
        if (jCountries != null) {
            countries = new ArrayList<Tag>();
            JsonUtils.parseList(jCountries, countries, new Tag());
        } else {
            JSONArray jRegions = JsonUtils.getJsonArray(js, "regions", "region");
            if (jRegions != null) {
                regions = new ArrayList<Tag>();
                JsonUtils.parseList(jRegions, regions, new Tag());
            } else {
                JSONArray jCities = JsonUtils.getJsonArray(js, "cities", "city");
                if (jCities != null) {
                    cities = new ArrayList<Tag>();
                    JsonUtils.parseList(jCities, cities, new Tag());
                }
            }
        }
    }

    public List<Tag> getRegions() {
        return regions;
    }

    public List<Tag> getCountries() {
        return countries;
    }
}
