/*
 * Reads typed values from DOM elements and fills XmlParsable instances. The attribute readers
 * treat a missing or empty attribute, which DOM returns as an empty string, as 0, false, null or
 * the given default; other text is parsed, so malformed numbers throw NumberFormatException. The
 * element readers go through getElementText, which uses getChild and therefore the first
 * descendant with that tag at any depth. parseList looks only at direct children and gets each
 * further instance through newInstance.
 */
package com.talbevan.xml;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlUtils {

	public static int getIntAttribute(Element e, String a) {
		int result = 0;
		final String d = e.getAttribute(a);
		if (d != null && d.length() > 0) {
			result = Integer.parseInt(d);
		}
		return result;
	}

	public static long getLongElement(Element e, String name) {
		long result = 0;
		String d = getElementText(e, name);
		if (d != null && d.length() > 0) {
			result = Long.parseLong(d);
		}
		return result;
	}

	public static int getIntAttribute(Element e, String a, int defaultValue) {
		int result = defaultValue;
		final String d = e.getAttribute(a);
		if (d != null && d.length() > 0) {
			result = Integer.parseInt(d);
		}
		return result;
	}

	/**
	 * Text the format rejects prints a stack trace and gives null, just like a missing attribute.
	 */
	public static Date getDate(Element e, String a, DateFormat df) {
		Date result = null;
		String d = e.getAttribute(a);
		if (d != null && d.length() > 0) {
			try {
				result = df.parse(d);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}

	public static long getLongAttribute(Element e, String a) {
		long result = 0;
		final String d = e.getAttribute(a);
		if (d != null && d.length() > 0) {
			result = Long.parseLong(d);
		}
		return result;
	}

	public static double getDoubleAttribute(Element e, String a) {
		double result = 0;
		final String d = e.getAttribute(a);
		if (d != null && d.length() > 0) {
			result = Double.parseDouble(d);
		}
		return result;
	}

	/**
	 * getElementsByTagName searches all descendants in document order, so the first match may be a
	 * grandchild, unlike parseList.
	 */
	public static Element getChild(final Element parent, final String tagName) {
		Element r = null;
		NodeList list = parent.getElementsByTagName(tagName);
		if (list.getLength() > 0) {
			r = (Element) list.item(0);
		}
		return r;
	}

	public static void parseChild(Element parent, String tagName, XmlParsable instance) {
		Element child = getChild(parent, tagName);
		if (child != null) {
			instance.parse(child);
		}
	}

	/**
	 * Only direct children whose node name equals tagName are parsed, in document order; newInstance()
	 * supplies the instance for each following match.
	 */
	public static <X extends XmlParsable> void parseList(final Element parent,
			final String tagName, List<X> l, X instance) {
		final NodeList childNodes = parent.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			// Text, comment and other non-element nodes between the children are skipped.
			if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
				final Element childElement = (Element) node;
				if (tagName.equals(childElement.getNodeName())) {
					instance.parse(childElement);
					l.add(instance);
					instance = (X) instance.newInstance();
				}
			}
		}
	}

	public static boolean getBooleanAttribute(final Element e, final String a) {
		boolean result = false;
		final String d = e.getAttribute(a);
		if (d != null && d.length() > 0) {
			// parseBoolean is true only for "true" in any letter case; "yes" or "1" give false.
			result = Boolean.parseBoolean(d);
		}
		return result;
	}

	public static int getIntElement(Element e, String name) {
		int result = 0;
		final String d = getElementText(e, name);
		if (d != null && d.length() > 0) {
			result = Integer.parseInt(d);
		}
		return result;
	}

	/**
	 * Joins only the element's direct text nodes, so the text of nested elements is left out. An
	 * element with no children gives null rather than an empty string: <n/> gives null, and
	 * <n>12</n> gives "12".
	 */
	public static String getElementText(final Element e, final String tag) {
		final StringBuilder txt = new StringBuilder();

		String result = null;
		Element c = getChild(e, tag);
		if (c != null && c.hasChildNodes()) {
			final NodeList childNodes = c.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node node = childNodes.item(i);
				if (node.getNodeType() == Node.TEXT_NODE) {
					txt.append(node.getNodeValue());
				}
			}
			result = txt.toString();
		}
		return result;
	}
}
