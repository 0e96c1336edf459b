/*
 * Holds one offer-wall entry (name, description, reward, link and image link) and reads it from
 * either a JSON object or an XML element. The JSON keys are the XML attribute names with an "@"
 * prefix.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.xml.XmlParsable;
import com.talbevan.xml.XmlUtils;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class Offer implements JsonParsable, XmlParsable {
    private String name;
    private String description;
    private int reward;
    private String url;
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public int getReward() {
        return reward;
    }

    /**
     * newInstance delegates here, so a subclass that overrides this factory also changes what
     * newInstance returns.
     */
    public Offer createOffer() {
        return new Offer();
    }

    @Override
    public Chainable newInstance() {
        return createOffer();
    }

    @Override
    public void parse(JSONObject json) {
        // Missing keys give "" for the strings and 0 for the reward, never null.
        name = json.optString("@name");
        description = json.optString("@description");
        reward = json.optInt("@reward");
        url = json.optString("@url");
        imageUrl = json.optString("@imageUrl");
    }

    @Override
    public void parse(Element element) {
        // DOM getAttribute returns an empty string for a missing attribute, which matches the JSON
        // path.
        name = element.getAttribute("name");
        description = element.getAttribute("description");
        reward = XmlUtils.getIntAttribute(element, "reward");
        url = element.getAttribute("url");
        imageUrl = element.getAttribute("imageUrl");
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }
}
