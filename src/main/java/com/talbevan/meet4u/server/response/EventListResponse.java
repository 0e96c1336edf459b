/*
 * Builds a list of server messages from either a JSON or an XML response. The JSON path tries
 * three sources in order and stops at the first that yields anything: a generic "events" list,
 * then one list per known message type, then the whole response read as a single message. The XML
 * path turns every element child into one message.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.ServerMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EventListResponse extends ApiResponse {
    private List<ServerMessage> events;

    @Override
    public void parse(JSONObject json) {
        events = new ArrayList<ServerMessage>();
        JsonUtils.parseList(json, "events", events, new ServerMessage());
        // With no "events" list, each key in ServerMessage.TYPES is tried, and that key is
        // passed to the prototype message.
        if (events.size() == 0) {
            for (String key : ServerMessage.TYPES) {
                JsonUtils.parseList(json, key, events, new ServerMessage(key));
            }
        }
        // Because of this fallback to the whole response, the JSON path always leaves at least one
        // message in the list.
        if (events.size() == 0) {
            ServerMessage message = new ServerMessage();
            message.parse(json);
            events.add(message);
        }
    }

    @Override
    public void parse(Element element) {
        events = new ArrayList<ServerMessage>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Text and comment nodes between the elements are skipped.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element item = (Element) node;
                ServerMessage message = new ServerMessage();
                message.parse(item);
                events.add(message);
            }
        }
    }

    public List<ServerMessage> getEvents() {
        return events;
    }
}
