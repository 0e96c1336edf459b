/*
 * Reads the profile images from the "photos" and "profileImage" array into a list. photos stays
 * null when the array is missing.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Image;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoListResponse extends ApiResponse {
    private List<Image> photos;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        JSONArray array = JsonUtils.getJsonArray(json, "photos", "profileImage");
        if (array != null) {
            // The list is sized to the array length, so filling it needs no regrowth.
            photos = new ArrayList<Image>(array.length());
            JsonUtils.parseList(array, photos, new Image());
        }
    }

    public List<Image> getPhotos() {
        return photos;
    }
}
