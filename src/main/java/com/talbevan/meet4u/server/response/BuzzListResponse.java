/*
 * Reads an XML buzz list from its "buzzList" child. It records that child's hasMore flag and turns
 * each child element into a BuzzNotification, in document order.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.meet4u.server.BuzzNotification;
import com.talbevan.meet4u.server.ListResponse;
import com.talbevan.xml.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BuzzListResponse extends ListResponse<BuzzNotification> {
    private boolean hasMore;

    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public void parse(Element e) {
        Element eList = super.getChildElement(e, "buzzList");
        // With no "buzzList" child, items and hasMore keep the values they had before this call.
        if (eList != null) {
            hasMore = XmlUtils.getBooleanAttribute(eList, "hasMore");
            items = new ArrayList<BuzzNotification>(getInitialCapacity());
            NodeList nl = eList.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                // Child nodes include text nodes such as whitespace between tags, so only element
                // nodes become notifications.
                if (n != null && n.getNodeType() == Node.ELEMENT_NODE) {
                    Element ee = (Element) n;
                    BuzzNotification b = new BuzzNotification();
                    b.parse(ee);
                    items.add(b);
                }
            }
        }
    }
}
