/*
 * Holds the read status of one message: its id, whether it was read, and when, parsed from
 * attribute-style keys.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.MeetApp;

import java.util.Date;

import org.json.JSONObject;

public class MessageStatus implements JsonParsable {
    private long messageId;
    private boolean read;
    private Date readDate;

    // Returns a fresh, empty instance used as a parsing prototype.
    public MessageStatus copy() {
        return new MessageStatus();
    }

    public Date getReadDate() {
        return readDate;
    }

    public boolean isRead() {
        return read;
    }

    public long getMessageId() {
        return messageId;
    }

    /**
     * Returns a blank MessageStatus through copy, so the result carries none of this object's
     * values.
     */
    @Override
    public Chainable newInstance() {
        return copy();
    }

    @Override
    public void parse(JSONObject js) {
        // When their keys are missing, messageId reads 0 and read reads false; readDate is parsed
        // with MeetApp.DATE_TIME_FORMAT.
        messageId = js.optLong("@messageId");
        read = js.optBoolean("@read");
        readDate = JsonUtils.getDate(js, "@readDate", MeetApp.DATE_TIME_FORMAT);
    }
}
