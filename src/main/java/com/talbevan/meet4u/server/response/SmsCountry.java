/*
 * Holds one country's SMS payment choices: its name, whether it is the default, and an optional
 * "sms" array parsed into SmsMessage entries.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsCountry implements JsonParsable {
    private String name;
    private boolean defaultCountry;
    private List<SmsMessage> messages;

    // Returns a fresh, empty instance used as a parsing prototype.
    public SmsCountry copy() {
        return new SmsCountry();
    }

    public boolean isDefault() {
        return defaultCountry;
    }

    public String getName() {
        return name;
    }

    public List<SmsMessage> getMessages() {
        return messages;
    }

    /**
     * Returns a blank SmsCountry via copy, without this object's name or messages.
     */
    @Override
    public Chainable newInstance() {
        return copy();
    }

    @Override
    public void parse(JSONObject js) {
        name = js.optString("@name");
        defaultCountry = js.optBoolean("@default");
        JSONArray jMessages = JsonUtils.getArray(js, "sms");
        // messages stays null when the "sms" array is absent, so getMessages may return null.
        if (jMessages != null) {
            messages = new ArrayList<SmsMessage>(5);
            // A blank SmsMessage serves as the parsing prototype; SmsMessage reads its number and
            // text before its PurchaseOption fields.
            JsonUtils.parseList(jMessages, messages, new SmsMessage());
        }
    }
}
