/*
 * Reads an XML likes list from its "likesList" child. It takes that child's hasNext and offset
 * attributes, then parses each child element into a Visit and appends it to items in document
 * order.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.meet4u.server.ListResponse;
import com.talbevan.meet4u.server.Visit;
import com.talbevan.xml.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LikesListResponse extends ListResponse<Visit> {
    private boolean hasNext;
    private int offset;

    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public void parse(Element e) {
        Element eList = super.getChildElement(e, "likesList");
        // When "likesList" is missing, hasNext, offset and items keep their earlier values.
        if (eList != null) {
            hasNext = XmlUtils.getBooleanAttribute(eList, "hasNext");
            offset = XmlUtils.getIntAttribute(eList, "offset");
            items = new ArrayList<Visit>();
            NodeList nList = eList.getChildNodes();
            for (int i = 0; i < nList.getLength(); i++) {
                Node n = nList.item(i);
                // Only element nodes are parsed, so whitespace text and other node types between
                // tags are skipped.
                if (n != null && n.getNodeType() == Node.ELEMENT_NODE) {
                    Element ee = (Element) n;
                    Visit v = new Visit();
                    v.parse(ee);
                    items.add(v);
                }
            }
        }
    }
}
