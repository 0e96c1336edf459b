/*
 * Holds invite-friends and app-download reward settings, read from JSON or XML. Each parser looks
 * for two optional child sections, inviteFriends and downloadApps. A missing section leaves its
 * fields untouched, so on a new instance they stay 0 or null.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.xml.XmlParsable;
import com.talbevan.xml.XmlUtils;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class InvitationSettings implements JsonParsable, XmlParsable, Serializable {

	private int defaultContactsCount;
	private String smsText;
	private int pointsPerInvite;
	private int pointsPerInstall;

	public InvitationSettings create() {
		return new InvitationSettings();
	}

	/**
	 * Both null and "" count as no text. A JSON parse with the key absent stores "", so this
	 * returns false.
	 */
	public boolean hasSmsText() {
		return smsText != null && smsText.length() > 0;
	}

	@Override
	public Chainable newInstance() {
		return create();
	}

	@Override
	public void parse(JSONObject element) {
		// Fields aren't reset when a section is missing, so values from an earlier parse of the
		// same instance remain.
		JSONObject inviteFriends = element.optJSONObject("inviteFriends");
		if (inviteFriends != null) {
			defaultContactsCount = inviteFriends.optInt("@defaultContactsCount");
			smsText = inviteFriends.optString("@smsText");
			pointsPerInvite = inviteFriends.optInt("@pointsPerInvite");
		}

		JSONObject downloadApps = element.optJSONObject("downloadApps");
		if (downloadApps != null) {
			pointsPerInstall = downloadApps.optInt("@pointsPerInstall");
		}
	}

	@Override
	public void parse(Element element) {
		// Mirrors the JSON parse, but uses child elements and their attributes instead of nested
		// objects and "@" keys.
		Element inviteFriends = XmlUtils.getChild(element, "inviteFriends");
		if (inviteFriends != null) {
			defaultContactsCount = XmlUtils.getIntAttribute(inviteFriends, "defaultContactsCount");
			smsText = inviteFriends.getAttribute("smsText");
			pointsPerInvite = XmlUtils.getIntAttribute(inviteFriends, "pointsPerInvite");
		}

		Element downloadApps = XmlUtils.getChild(element, "downloadApps");
		if (downloadApps != null) {
			pointsPerInstall = XmlUtils.getIntAttribute(downloadApps, "pointsPerInstall");
		}
	}

	public int getPointsPerInvite() {
		return pointsPerInvite;
	}

	public String getSmsText() {
		return smsText;
	}
}
