/*
 * Holds one advertising offer read from either a JSON object or an XML element, and exposes it
 * through getters. Both parse methods fill the same seven fields, so an instance answers the same
 * getters whichever source it came from. create and newInstance give an empty instance that a
 * later parse call fills. The JSON form reads keys prefixed with "@", while the XML form reads
 * bare attribute names.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.xml.XmlParsable;
import com.talbevan.xml.XmlUtils;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class AdOffer implements JsonParsable, XmlParsable, Serializable
{
    private String name;
    private String url;
    private String imageUrl;
    private String action;
    private int reward;
    private String description;
    private String userId;

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getUrl()
    {
        return url;
    }

    public AdOffer create()
    {
        return new AdOffer();
    }

    @Override
    public Chainable newInstance()
    {
        return create();
    }

    @Override
    public void parse(JSONObject jsonObject)
    {
        // optInt yields 0 and optString an empty string when a key is absent, so a missing entry
        // never leaves a field null here.
        reward = jsonObject.optInt("@reward");
        name = jsonObject.optString("@name");
        url = jsonObject.optString("@url");
        imageUrl = jsonObject.optString("@imageUrl");
        action = jsonObject.optString("@action");
        description = jsonObject.optString("@description");
        userId = jsonObject.optString("@userId");
    }

    @Override
    public void parse(Element element)
    {
        reward = XmlUtils.getIntAttribute(element, "reward");
        // As on the JSON path, a missing attribute reads as an empty string rather than null.
        name = element.getAttribute("name");
        url = element.getAttribute("url");
        imageUrl = element.getAttribute("imageUrl");
        action = element.getAttribute("action");
        description = element.getAttribute("description");
        userId = element.getAttribute("userId");
    }

    public String getName()
    {
        return name;
    }

    public int getReward()
    {
        return reward;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * The user the offer leads to; empty when it names none.
     */
    public String getUserId()
    {
        return userId;
    }
}
