package com.talbevan.meet4u.server.response;

import com.talbevan.Chainable;
import com.talbevan.meet4u.server.PurchaseOption;

import org.json.JSONObject;

public class SmsMessage extends PurchaseOption {
    private String number;
    private String text;

    // Returns a fresh, empty instance used as a parsing prototype.
    @Override
    public PurchaseOption copy() {
        return createInstance();
    }

    public SmsMessage createInstance() {
        return new SmsMessage();
    }

    @Override
    public Chainable newInstance() {
        // Both copy and newInstance go through createInstance, so a subclass overriding it sets the
        // prototype type.
        return createInstance();
    }

    public String getSmsNumber() {
        return number;
    }

    public String getSmsText() {
        return text;
    }

    @Override
    public void parse(JSONObject js) {
        number = js.optString("@smsNumber");
        text = js.optString("@smsText");
        // SMS attributes are read first; the superclass then parses the shared purchase fields
        // from the same object.
        super.parse(js);
    }
}
