/*
 * Reads an XML match list from its "matchList" child. That child supplies the hasNext flag, counts
 * of new matches and new likes, and an offset, and each child element becomes an EncounterMatch in
 * items.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.meet4u.server.EncounterMatch;
import com.talbevan.meet4u.server.ListResponse;
import com.talbevan.xml.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MatchListResponse extends ListResponse<EncounterMatch> {
    private boolean hasNext;
    private int newMatches;
    private int offset;
    private int newLikes;

    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public void parse(Element e) {
        Element eList = super.getChildElement(e, "matchList");
        // Without a "matchList" child nothing is assigned, so every field and items keep their
        // previous values.
        if (eList != null) {
            hasNext = XmlUtils.getBooleanAttribute(eList, "hasNext");
            newMatches = XmlUtils.getIntAttribute(eList, "newMatches");
            offset = XmlUtils.getIntAttribute(eList, "offset");
            newLikes = XmlUtils.getIntAttribute(eList, "newLikes");
            items = new ArrayList<EncounterMatch>();
            NodeList nList = eList.getChildNodes();
            for (int i = 0; i < nList.getLength(); i++) {
                Node n = nList.item(i);
                // getChildNodes also returns text nodes such as indentation. The node-type check
                // keeps only elements, so a list holding one match element between two whitespace
                // nodes yields one match from three nodes.
                if (n != null && n.getNodeType() == Node.ELEMENT_NODE) {
                    Element ee = (Element) n;
                    EncounterMatch m = new EncounterMatch();
                    m.parse(ee);
                    items.add(m);
                }
            }
        }
    }
}
