/*
 * Describes one extended profile field: its id, its caption, its on flag, a type string and the
 * list of FieldOption values it offers. Both parse methods read the same attribute names and build
 * the option list from the "value" entries. The is...Type methods compare the type against
 * "check", "text", "combo" and "number".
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class ProfileField implements JsonParsable, XmlParsable, Serializable {

    private String id;
    private String caption;
    private boolean checked;
    private String type;
    private List<FieldOption> options;
    
    /**
     * Each type check calls equals on the literal. A null or unrecognised type therefore makes all
     * four checks return false.
     */
    public boolean isCheckType() {
        return "check".equals(type);
    }
    
    public String getCaption() {
        return caption;
    }

    public boolean isTextType() {
        return "text".equals(type);
    }

    /**
     * May be null after a JSON parse without value entries. After an XML parse it is always a
     * list, possibly empty.
     */
    public List<FieldOption> getOptions() {
        return options;
    }

    public boolean isComboType() {
        return "combo".equals(type);
    }

    public ProfileField newInstance() {
        return new ProfileField();
    }
    
    public Chainable createInstance() {
        return newInstance();
    }

    @Override
    public void parse(JSONObject jsonObject) {
        this.id = jsonObject.optString("@id");
        this.checked = jsonObject.optBoolean("@on");
        this.caption = jsonObject.optString("@caption");
        this.type = jsonObject.optString("@type");

        // The options list is replaced only when a value array is found, so a field without one
        // keeps whatever list it had before.
        final JSONArray values = JsonUtils.getArray(jsonObject, "value");
        if (values != null) {
            this.options = new ArrayList<FieldOption>();
            JsonUtils.parseList(values, this.options, new FieldOption());
        }
    }

    @Override
    public void parse(Element xml) {
        this.id = xml.getAttribute("id");
        this.checked = XmlUtils.getBooleanAttribute(xml, "on");
        this.caption = xml.getAttribute("caption");
        this.type = xml.getAttribute("type");

        this.options = new ArrayList<FieldOption>();
        XmlUtils.parseList(xml, "value", this.options, new FieldOption());
    }

    public boolean isNumberType() {
        return "number".equals(type);
    }

    public boolean isChecked() {
        return checked;
    }

    public String getId() {
        return id;
    }
}
