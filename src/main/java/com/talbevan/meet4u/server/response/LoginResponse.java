/*
 * Unpacks the login reply into the session, user profile, balance and unread counters, server
 * time, invitation settings, app config, search location and notification counters. Each section
 * is optional. A missing scalar section leaves its field at the Java default (null, 0 or false),
 * while the object sections follow the rule noted inside parse. The getters only expose what parse
 * stored, so they mean something only after parse has run.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.MeetApp;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.AppConfig;
import com.talbevan.meet4u.server.InvitationSettings;
import com.talbevan.meet4u.server.NotificationCounters;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.SavedLocation;

import java.util.Date;

import org.json.JSONObject;

public class LoginResponse extends ApiResponse {
    private String sessionId;
    private long sessionDurationMillis;
    private InvitationSettings invitationSettings;
    private Profile user;
    private AppConfig config;
    private SavedLocation searchLocation;
    private NotificationCounters counters;
    private int points;
    private boolean balanceAvailable;
    private int unreadMessages;
    private int flirtBuzzCount;
    private Date serverTime;

    public AppConfig getConfig() {
        return config;
    }

    public boolean isBalanceAvailable() {
        return balanceAvailable;
    }

    public NotificationCounters getCounters() {
        return counters;
    }

    public int getFlirtBuzzCount() {
        return flirtBuzzCount;
    }

    public int getPoints() {
        return points;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public SavedLocation getSearchLocation() {
        return searchLocation;
    }

    public Profile getUser() {
        return user;
    }

    public Date getServerTime() {
        return serverTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getSessionDurationMillis() {
        return sessionDurationMillis;
    }

    public InvitationSettings getInvitationSettings() {
        return invitationSettings;
    }

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        JSONObject session = json.optJSONObject("session");
        // Without a "session" object the id stays null and the duration stays 0. With one,
        // optString and optLong give "" and 0 for any missing attribute.
        if (session != null) {
            sessionId = session.optString("@id");
            sessionDurationMillis = session.optLong("@durationMillis");
        }

        // user, invitationSettings, config and counters are always created, even when their keys
        // are absent. Only searchLocation and serverTime can stay null.
        user = new Profile();
        JsonUtils.parseChild(json, "user", user);

        JSONObject json1 = json.optJSONObject("balance");
        if (json1 != null) {
            // optBoolean defaults to false, so a balance without the "@unavailable" flag is
            // treated as available.
            balanceAvailable = !json1.optBoolean("@unavailable");
            points = json1.optInt("@points");
        }

        json1 = json.optJSONObject("unreadMessages");
        if (json1 != null) {
            unreadMessages = json1.optInt("@count");
        }

        json1 = json.optJSONObject("unreadFlirtBuzz");
        if (json1 != null) {
            flirtBuzzCount = json1.optInt("@count");
        }

        json1 = json.optJSONObject("serverTime");
        if (json1 != null) {
            // The "@time" value is parsed with the app-wide date-time pattern. serverTime stays
            // null when the "serverTime" object is absent.
            serverTime = JsonUtils.getDate(json1, "@time", MeetApp.DATE_TIME_FORMAT);
        }

        invitationSettings = new InvitationSettings();
        // The invitation settings are read from the whole response, not from a nested object.
        invitationSettings.parse(json);

        config = new AppConfig();
        JsonUtils.parseChild(json, "config", config);

        json1 = json.optJSONObject("searchLocation");
        if (json1 != null) {
            // A location object is created only when the section exists, so getSearchLocation
            // returns null otherwise.
            searchLocation = new SavedLocation();
            searchLocation.parse(json1);
        }

        counters = new NotificationCounters();
        JsonUtils.parseChild(json, "counters", counters);
    }
}
