/*
 * Describes a received gift: the sender's profile, the gift image and the send date. It parses the
 * same layout from JSON or XML, where JSON attribute keys carry "@" and XML uses plain attributes.
 * The accessors return null until a parse has run.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.MeetApp;
import com.talbevan.xml.XmlParsable;
import com.talbevan.xml.XmlUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class Gift implements JsonParsable, XmlParsable, Serializable {

	private Date sendDate;

	private Profile profile;
	private Image image;

	/**
	 * Returns null only when no profile is set, which happens before parse.
	 */
	public String getContactName() {
		return profile != null ? profile.getUserName() : null;
	}

	public Profile getProfile() {
		return profile;
	}

	public Gift create() {
		return new Gift();
	}

	@Override
	public Chainable newInstance() {
		return create();
	}

	@Override
	public void parse(JSONObject element) {

		// Fresh Profile and Image objects are assigned before each child parse, so after parse
		// both are non-null whether or not the child exists.
		profile = new Profile();
		JsonUtils.parseChild(element, "user", profile);

		image = new Image();
		JsonUtils.parseChild(element, "image", image);

		sendDate = JsonUtils.getDate(element, "@sendDate", MeetApp.DATE_FORMAT);
	}

	@Override
	public void parse(Element element) {
		profile = new Profile();
		XmlUtils.parseChild(element, "user", profile);

		image = new Image();
		XmlUtils.parseChild(element, "image", image);

		sendDate = XmlUtils.getDate(element, "sendDate", MeetApp.DATE_FORMAT);
	}

	public String getImageName() {
		return image != null ? image.getName() : null;
	}

	public String getImageUrl() {
		return image != null ? image.getUrl() : null;
	}
}
