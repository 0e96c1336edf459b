/*
 * Holds one encounter match with its date, open date, gender, match id and a user profile. parse
 * fills it from JSON with "@"-prefixed keys or from XML attributes and a user child element. Both
 * parse methods read the same fields in the same order, and newInstance gets an empty instance
 * from copy.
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

public class EncounterMatch implements JsonParsable, XmlParsable {

	private Date date;
	private Date openDate;
	private Gender gender;
	private int matchId;
	private Profile user;

	@Override
	public Chainable newInstance() {
		return copy();
	}

	@Override
	public void parse(JSONObject json) {
		date = JsonUtils.getDate(json, "@date", MeetApp.DATE_TIME_FORMAT);
		// optInt yields 0 when "@gender" is missing, and that 0 is still passed to
		// Gender.fromCode.
		gender = Gender.fromCode(json.optInt("@gender"));
		openDate = JsonUtils.getDate(json, "@openDate", MeetApp.DATE_TIME_FORMAT);
		// optInt gives 0 when "@matchId" is missing or not a number.
		matchId = json.optInt("@matchId");
		JSONObject user = json.optJSONObject("user");
		// optJSONObject returns null when "user" is absent or not an object, and user then stays
		// unset.
		if (user != null) {
			this.user = new Profile();
			this.user.parse(user);
		}
	}

	public Date getOpenDate() {
		return openDate;
	}

	public Gender getGender() {
		return gender;
	}

	public EncounterMatch copy() {
		return new EncounterMatch();
	}

	@Override
	public void parse(Element e) {
		date = XmlUtils.getDate(e, "date", MeetApp.DATE_TIME_FORMAT);
		gender = Gender.fromCode(XmlUtils.getIntAttribute(e, "gender"));
		openDate = XmlUtils.getDate(e, "openDate", MeetApp.DATE_TIME_FORMAT);
		matchId = XmlUtils.getIntAttribute(e, "matchId");
		Element user = XmlUtils.getChild(e, "user");
		// As in the JSON path, a profile is built only when a user child element exists.
		if (user != null) {
			this.user = new Profile();
			this.user.parse(user);
		}
	}

	public int getMatchId() {
		return matchId;
	}

	public Profile getUser() {
		return user;
	}

	public Date getDate() {
		return date;
	}
}
