/*
 * Describes one audio clip: a numeric id, a URL, a length in seconds and a size in bytes. The JSON
 * parse reads "@"-prefixed keys and the XML parse reads the same names as attributes, each
 * overwriting all four fields. createInstance and newInstance return a fresh empty Sound.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.xml.XmlParsable;
import com.talbevan.xml.XmlUtils;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class Sound implements JsonParsable, XmlParsable, Serializable {

    private long soundId;
    private String url;
    private int durationSec;
    private int sizeBytes;

    public int getSizeBytes() {
        return sizeBytes;
    }

    public int getDurationSec() {
        return durationSec;
    }

    public Sound newInstance() {
        return new Sound();
    }

    public Chainable createInstance() {
        return newInstance();
    }

    @Override
    public void parse(JSONObject jsonObject) {
        // optLong and optInt give 0 for a missing or non-numeric key, so an absent id, duration or
        // size reads as 0.
        this.soundId = jsonObject.optLong("@id");
        this.url = jsonObject.optString("@url");
        this.durationSec = jsonObject.optInt("@durationSec");
        this.sizeBytes = jsonObject.optInt("@sizeBytes");
    }

    @Override
    public void parse(Element xml) {
        this.soundId = XmlUtils.getLongAttribute(xml, "id");
        this.url = xml.getAttribute("url");
        this.durationSec = XmlUtils.getIntAttribute(xml, "durationSec");
        this.sizeBytes = XmlUtils.getIntAttribute(xml, "sizeBytes");
    }

    public String getUrl() {
        return url;
    }

    public long getSoundId() {
        return soundId;
    }
}
