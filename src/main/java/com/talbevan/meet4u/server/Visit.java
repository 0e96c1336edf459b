/*
 * Describes one visit: a date and the visitor's profile, read from either JSON or XML.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.MeetApp;
import com.talbevan.xml.XmlParsable;
import com.talbevan.xml.XmlUtils;

import java.util.Date;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class Visit implements JsonParsable, XmlParsable {

	private Date date;
	private Profile profile;

	public Visit create() {
		return new Visit();
	}

	@Override
	public Chainable newInstance() {
		return create();
	}

	@Override
	public void parse(JSONObject element) {
		date = JsonUtils.getDate(element, "@date", MeetApp.DATE_FORMAT);

		// Unlike Gift, no profile is created when the user child is missing, so getProfile may
		// return null after parse.
		JSONObject user = element.optJSONObject("user");
		if (user != null) {
			profile = new Profile();
			profile.parse(user);
		}
	}

	@Override
	public void parse(Element element) {
		date = XmlUtils.getDate(element, "date", MeetApp.DATE_FORMAT);

		// The XML path follows the same rule: no user element means the profile stays null.
		Element user = XmlUtils.getChild(element, "user");
		if (user != null) {
			profile = new Profile();
			profile.parse(user);
		}
	}

	public Profile getProfile() {
		return profile;
	}

	public Date getDate() {
		return date;
	}
}
