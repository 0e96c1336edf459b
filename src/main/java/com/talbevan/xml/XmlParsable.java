package com.talbevan.xml;

import com.talbevan.Chainable;

import org.w3c.dom.Element;

/**
 * Filled in place by parseXml; next() supplies the instance for the next matching child.
 */
public interface XmlParsable extends Chainable {

	void parseXml(Element e);

}
