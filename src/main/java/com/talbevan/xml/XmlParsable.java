package com.talbevan.xml;

import com.talbevan.Chainable;

import org.w3c.dom.Element;

/**
 * Filled in place by parse; newInstance() supplies the instance for the next matching child.
 */
public interface XmlParsable extends Chainable {

	void parse(Element e);

}
