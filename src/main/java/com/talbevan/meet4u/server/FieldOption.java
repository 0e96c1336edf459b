/*
 * Holds one selectable value of a profile field: its id, its text value and whether it is switched
 * on (read from the "on" key), filled from either a JSON object with "@"-prefixed keys or an XML
 * element with the same attribute names. createInstance and newInstance both return a fresh empty
 * option.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.xml.XmlParsable;
import com.talbevan.xml.XmlUtils;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class FieldOption implements JsonParsable, XmlParsable, Serializable {

    private String id;
    private String value;
    private boolean checked;
    
    public FieldOption newInstance() {
        return new FieldOption();
    }

    public String getValue() {
        return value;
    }

    public Chainable createInstance() {
        return newInstance();
    }

    public void setValue(String value) {
        this.value = value;
    }
    
    /**
     * A missing key leaves id and value as empty strings and checked false, through the defaults
     * of optString and optBoolean.
     */
    @Override
    public void parse(JSONObject jsonObject) {
        this.id = jsonObject.optString("@id");
        this.checked = jsonObject.optBoolean("@on");
        this.value = jsonObject.optString("@value");
    }

    @Override
    public void parse(Element xml) {
        this.id = xml.getAttribute("id");
        this.checked = XmlUtils.getBooleanAttribute(xml, "on");
        this.value = xml.getAttribute("value");
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
    
    public boolean isChecked() {
        return checked;
    }

    public String getId() {
        return id;
    }
}
