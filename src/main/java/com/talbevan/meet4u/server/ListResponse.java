/*
 * Adds a list page and a server-side total to ApiResponse. A subclass passes its root and
 * container name to getChildObject or getChildElement. These parse the base envelope, read the
 * total and return the container. The subclass then fills items from it and can size the list with
 * getInitialCapacity.
 */
package com.talbevan.meet4u.server;

import com.talbevan.xml.XmlUtils;

import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A response carrying one page of a list. Subclasses fill items themselves; the child helpers
 * read the status envelope first, then the list container and its total attribute.
 */
public class ListResponse<T> extends ApiResponse {
    protected List<T> items;
    private int total;

    public List<T> getItems() {
        return items;
    }

    /**
     * The size of the whole list on the server, not of this page.
     */
    public int getTotal() {
        return total;
    }

    protected int getInitialCapacity() {
        // Twenty unless a subclass overrides it.
        return 20;
    }

    /**
     * Returns null when the container is absent; total then stays as it was.
     */
    protected JSONObject getChildObject(JSONObject root, String name) {
        // The envelope is parsed on every call, so calling a helper twice parses it twice.
        super.parse(root);
        JSONObject child = root.optJSONObject(name);
        if (child != null) {
            // A container without the attribute sets total to 0 through optInt's default, while an
            // absent container leaves total unchanged.
            total = child.optInt("@total");
        }
        return child;
    }

    protected Element getChildElement(Element root, String name) {
        super.parse(root);
        Element child = XmlUtils.getChild(root, name);
        if (child != null) {
            // A container without the attribute sets total to whatever XmlUtils returns for a
            // missing attribute.
            total = XmlUtils.getIntAttribute(child, "total");
        }
        return child;
    }
}
