/*
 * Reads a server reply's status, code and message from JSON or XML and reports whether the reply
 * is an error. Only the JSON path reads the captcha flag and keeps the raw object, and it keeps
 * the object only for an error status. newInstance returns null, so no fresh instance comes from
 * it.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.xml.XmlParsable;
import com.talbevan.xml.XmlUtils;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class ApiResponse implements JsonParsable, XmlParsable {
    private String status;
    private String message;
    private int code;
    private JSONObject json;
    private boolean captchaChanged;

    public boolean isError() {
        // A missing status counts as an error, and the comparison ignores case, so "ERROR" and
        // "Error" both match.
        return status == null ? true : "error".equals(status.toLowerCase());
    }

    public String getMessage() {
        return message;
    }

    public final JsonParsable none() {
        return null;
    }

    public int getCode() {
        return code;
    }

    @Override
    public Chainable newInstance() {
        return none();
    }

    @Override
    public void parse(JSONObject json) {
        this.status = json.optString("@status");
        this.code = json.optInt("code");
        this.message = json.optString("message");
        this.captchaChanged = json.optBoolean("captchaChanged");
        // isError runs after status is assigned, so it tests the value just parsed; a non-error
        // reply leaves json as it was.
        if (isError()) {
            this.json = json;
        }
    }

    @Override
    public void parse(Element element) {
        this.status = element.getAttribute("status");
        this.code = XmlUtils.getIntElement(element, "code");
        this.message = XmlUtils.getElementText(element, "message");
    }

    /**
     * Set by the server when a captcha answer was refused because it issued a new captcha.
     */
    public boolean isCaptchaChanged() {
        return captchaChanged;
    }

    public JSONObject getJson() {
        return json;
    }
}
