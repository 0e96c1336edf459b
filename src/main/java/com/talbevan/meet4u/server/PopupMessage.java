/*
 * Holds one server dialog message and fills it from either JSON or XML. Both parse methods read
 * the same fields, build a fresh offer list each time, and create a Profile only when a "user"
 * child is present. The is... checks compare kind with fixed strings, so a missing kind makes
 * every one of them false.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.json.JsonUtils;
import com.talbevan.xml.XmlParsable;
import com.talbevan.xml.XmlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The body of a "dialog" event: a message the server asks the app to show in a dialog. The kind
 * picks the dialog's layout; anything else is a plain message. The JSON keys carry an "@" prefix;
 * the XML attributes use the same names without it.
 */
public class PopupMessage implements JsonParsable, XmlParsable, Serializable {

    private String kind;
    private String text;
    private String okLabel;
    private String cancelLabel;
    private String userLogin;
    private String userId;
    private long contactId;
    private Profile profile;
    private List<AdOffer> offers = new ArrayList<AdOffer>();

    @Override
    public Chainable newInstance() {
        return new PopupMessage();
    }

    @Override
    public void parse(JSONObject json) {
        // org.json's optString returns "" for a missing key, so after a JSON parse these strings
        // are never null.
        kind = json.optString("@kind");
        text = json.optString("@text");
        okLabel = json.optString("@okLabel");
        cancelLabel = json.optString("@cancelLabel");
        userLogin = json.optString("@userLogin");
        userId = json.optString("@userId");
        // optLong returns 0 when the key is absent or is not a number, so 0 stands for no contact.
        contactId = json.optLong("@contactId");
        // profile is assigned only when "user" is an object. A later parse without it leaves the
        // previous profile in place.
        if (json.optJSONObject("user") != null) {
            profile = new Profile();
            JsonUtils.parseChild(json, "user", profile);
        }
        // A new list on every parse keeps offers from an earlier message out of this one, which
        // matters because getOffer reads index 0.
        offers = new ArrayList<AdOffer>();
        JsonUtils.parseList(json, "ad", offers, new AdOffer());
    }

    @Override
    public void parse(Element e) {
        // DOM getAttribute returns "" for an absent attribute, matching the JSON branch's
        // optString default.
        kind = e.getAttribute("kind");
        text = e.getAttribute("text");
        okLabel = e.getAttribute("okLabel");
        cancelLabel = e.getAttribute("cancelLabel");
        userLogin = e.getAttribute("userLogin");
        userId = e.getAttribute("userId");
        contactId = XmlUtils.getLongAttribute(e, "contactId");
        Element user = XmlUtils.getChild(e, "user");
        if (user != null) {
            profile = new Profile();
            profile.parse(user);
        }
        // As in the JSON parse, the list is replaced before the "ad" children are read into it.
        offers = new ArrayList<AdOffer>();
        XmlUtils.parseList(e, "ad", offers, new AdOffer());
    }

    public boolean isOfferwall() {
        return "offerwall".equals(kind);
    }

    public boolean isFreePointsAd() {
        return "freePointsAd".equals(kind);
    }

    public boolean isClickerWarsAd() {
        return "clickerWarsAd".equals(kind);
    }

    public boolean isFreePoints() {
        return "freePoints".equals(kind);
    }

    public String getText() {
        return text;
    }

    public String getOkLabel() {
        return okLabel;
    }

    public String getCancelLabel() {
        return cancelLabel;
    }

    /**
     * Posted back as the id when the user confirms.
     */
    public String getUserLogin() {
        return userLogin;
    }

    public String getUserId() {
        return userId;
    }

    public long getContactId() {
        return contactId;
    }

    public Profile getProfile() {
        return profile;
    }

    public List<AdOffer> getOffers() {
        return offers;
    }

    /**
     * The first offer, or null when the message carries none.
     */
    public AdOffer getOffer() {
        // With two "ad" entries this returns the first; with none, the list is empty and the
        // caller gets null rather than an exception.
        return offers.isEmpty() ? null : offers.get(0);
    }
}
