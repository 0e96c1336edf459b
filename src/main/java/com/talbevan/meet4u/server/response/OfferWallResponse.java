/*
 * Collects the offers of an offer wall from a JSON or XML response, after the base class has read
 * its common fields. In both formats the list is created only when the wall section is found.
 * getOffers therefore returns null for a response without a wall and an empty list for an empty
 * wall.
 */
package com.talbevan.meet4u.server.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OfferWallResponse extends ApiResponse {
    private List<Offer> offers;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);

        // The array is looked up under the keys "offerWall" and then "ad".
        JSONArray array = JsonUtils.getJsonArray(json, "offerWall", "ad");
        if (array != null) {
            offers = new ArrayList<Offer>();
            JsonUtils.parseList(array, offers, new Offer());
        }
    }

    @Override
    public void parse(Element element) {
        super.parse(element);

        Element offerWall = XmlUtils.getChild(element, "offerWall");
        if (offerWall != null) {
            offers = new ArrayList<Offer>();
            NodeList nodes = offerWall.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                // Only element children become offers; the whitespace text between them is
                // skipped.
                if (node != null && node.getNodeType() == Element.ELEMENT_NODE) {
                    Element item = (Element) node;
                    Offer offer = new Offer();
                    offer.parse(item);
                    offers.add(offer);
                }
            }
        }
    }

    public List<Offer> getOffers() {
        return offers;
    }
}
