/*
 * Parses a message read-status reply: after the base fields, each "status" entry under
 * "checkStatusResponse" becomes a MessageStatus in the statuses list.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CheckStatusResponse extends ApiResponse {
    private List<MessageStatus> statuses;

    @Override
    public void parse(JSONObject js) {
        super.parse(js);
        JSONObject jChecksStatus = js.optJSONObject("checkStatusResponse");
        // The list is created even when "checkStatusResponse" is missing and optJSONObject has
        // returned null.
        statuses = new ArrayList<MessageStatus>();
        JsonUtils.parseList(jChecksStatus, "status", statuses, new MessageStatus());
    }

    public List<MessageStatus> getStatuses() {
        return statuses;
    }
}
