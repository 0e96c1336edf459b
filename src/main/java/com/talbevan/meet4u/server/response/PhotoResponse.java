/*
 * Parses an image reply into an Image, taking the "photo" object or, if that is absent, the "file"
 * object.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Image;

import org.json.JSONObject;

public class PhotoResponse extends ApiResponse {
    private Image image;

    @Override
    public void parse(JSONObject js) {
        super.parse(js);
        JSONObject jImage = js.optJSONObject("photo");
        if (jImage == null) {
            jImage = js.optJSONObject("file");
        }
        // If neither key holds an object, image is left as it was.
        if (jImage != null) {
            image = new Image();
            image.parse(jImage);
        }
    }
}
