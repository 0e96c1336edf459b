/*
 * Parses a single-match reply from its "matchUser" object into an EncounterMatch, reusing the one
 * supplied to the constructor when there is one.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.EncounterMatch;

import org.json.JSONObject;

public class MatchUserResponse extends ApiResponse {
    private EncounterMatch match;

    public MatchUserResponse() {
    }

    public MatchUserResponse(EncounterMatch match) {
        this.match = match;
    }

    @Override
    public void parse(JSONObject js) {
        super.parse(js);
        JSONObject jMatch = js.optJSONObject("matchUser");
        // If "matchUser" is absent, no match is created, and a response built with the no-argument
        // constructor keeps a null match.
        if (jMatch != null) {
            if (match == null) {
                match = new EncounterMatch();
            }
            match.parse(jMatch);
        }
    }
}
