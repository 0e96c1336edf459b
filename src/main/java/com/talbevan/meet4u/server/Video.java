/*
 * Describes one video clip: a numeric id, a playback URL, a preview URL, a length in seconds and a
 * size in bytes. It is filled from a JSON object with "@"-prefixed keys or from an XML element
 * with the same attribute names. Each parse overwrites all five fields, and createInstance and
 * newInstance return a fresh empty Video.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.xml.XmlParsable;
import com.talbevan.xml.XmlUtils;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class Video implements JsonParsable, XmlParsable, Serializable {

    private long videoId;
    private String url;
    private String previewUrl;
    private int durationSec;
    private int sizeBytes;

    public int getDurationSec() {
        return durationSec;
    }

    public Video newInstance() {
        return new Video();
    }

    public int getSizeBytes() {
        return sizeBytes;
    }

    public Chainable createInstance() {
        return newInstance();
    }

    @Override
    public void parse(JSONObject jsonObject) {
        this.videoId = jsonObject.optLong("@id");
        this.url = jsonObject.optString("@url");
        this.previewUrl = jsonObject.optString("@previewUrl");
        this.durationSec = jsonObject.optInt("@durationSec");
        this.sizeBytes = jsonObject.optInt("@sizeBytes");
    }

    /**
     * DOM getAttribute returns an empty string for an absent url or previewUrl, as optString does
     * on the JSON side. Neither parse path therefore leaves those fields null for a missing value.
     */
    @Override
    public void parse(Element xml) {
        this.videoId = XmlUtils.getLongAttribute(xml, "id");
        this.url = xml.getAttribute("url");
        this.previewUrl = xml.getAttribute("previewUrl");
        this.durationSec = XmlUtils.getIntAttribute(xml, "durationSec");
        this.sizeBytes = XmlUtils.getIntAttribute(xml, "sizeBytes");
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getUrl() {
        return url;
    }

    public long getVideoId() {
        return videoId;
    }
}
