/*
 * Describes a subscription plan by name, with active and renewal flags. Both parse methods read
 * name, active and continue from the same names. The paid flag is set only through setPaid and is
 * not read by either parse.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.xml.XmlParsable;
import com.talbevan.xml.XmlUtils;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class Tariff implements JsonParsable, XmlParsable, Serializable {

    private String name;
    private boolean active;
    private boolean continued;
    private boolean paid;

    public Tariff newInstance() {
        return new Tariff();
    }

    public Chainable createInstance() {
        return newInstance();
    }

    @Override
    public void parse(JSONObject jsonObject) {
        this.name = jsonObject.optString("@name");
        this.active = jsonObject.optBoolean("@active");
        // The server key is "continue". It is stored in continued and exposed through isContinue
        // and setContinue.
        this.continued = jsonObject.optBoolean("@continue");
    }

    @Override
    public void parse(Element xmlObject) {
        this.name = xmlObject.getAttribute("name");
        this.active = XmlUtils.getBooleanAttribute(xmlObject, "active");
        this.continued = XmlUtils.getBooleanAttribute(xmlObject, "continue");
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Whether the plan renews when its term ends.
     */
    public boolean isContinue() {
        return continued;
    }

    public void setContinue(boolean continued) {
        this.continued = continued;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The name is compared ignoring case, so "AdmobTariff" and "ADMOBTARIFF" both match, while a
     * null name gives false.
     */
    public boolean isAdmobTariff() {
        return "admobTariff".equalsIgnoreCase(name);
    }
}
