/*
 * Reads the single contact id of a popup notice, either from the "@contactId" JSON key or from the
 * "contactId" XML attribute; nothing else is kept.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.xml.XmlParsable;
import com.talbevan.xml.XmlUtils;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The body of a "popupNotification" event: a short notice about a contact. The JSON keys carry an
 * "@" prefix; the XML attributes use the same names without it.
 */
public class PopupNotice implements JsonParsable, XmlParsable, Serializable {

    private long contactId;

    @Override
    public Chainable newInstance() {
        return new PopupNotice();
    }

    @Override
    public void parse(JSONObject json) {
        // optLong yields 0 when the key is missing, so a notice without a contact reports 0.
        contactId = json.optLong("@contactId");
    }

    @Override
    public void parse(Element e) {
        contactId = XmlUtils.getLongAttribute(e, "contactId");
    }

    public long getContactId() {
        return contactId;
    }
}
