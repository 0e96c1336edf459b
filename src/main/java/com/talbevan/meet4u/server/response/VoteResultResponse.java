/*
 * Reads the base fields, then the "message" text of an optional "voteResult" object; without that
 * object, message keeps its earlier value.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.meet4u.server.ApiResponse;

import org.json.JSONObject;

public class VoteResultResponse extends ApiResponse {
    private String message;

    @Override
    public void parse(JSONObject js) {
        super.parse(js);
        JSONObject jResult = js.optJSONObject("voteResult");
        if (jResult != null) {
            message = jResult.optString("message");
        }
    }

    public String getMessage() {
        return message;
    }
}
