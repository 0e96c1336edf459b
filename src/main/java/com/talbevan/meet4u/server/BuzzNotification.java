/*
 * Parses one feed event from an XML element whose tag name is the event kind. The common data is
 * read for every event: distance, date, link and the user profile. Then the kind decides the extra
 * payload: a photo list, a gift list or a status text. The is* methods test the stored tag name,
 * so they give meaningful answers only after parse.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.meet4u.MeetApp;
import com.talbevan.xml.XmlParsable;
import com.talbevan.xml.XmlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class BuzzNotification implements XmlParsable {

	private List<Image> photos;
	private Profile profile;
	private Date date;
	private String status;
	private String action;
	private String link;
	private long distance;

	private List<Gift> gifts;

	public List<Gift> getGifts() {
		return gifts;
	}

	public List<Image> getPhotos() {
		return photos;
	}

	public String getLink() {
		return link;
	}

	public boolean isAddPhoto() {
		return "buzzAddPhoto".equals(action);
	}

	public boolean isRegistration() {
		return "buzzReg".equals(action);
	}

	public String getStatus() {
		return status;
	}

	public boolean isSentGift() {
		return "buzzSentGift".equals(action);
	}

	@Override
	public Chainable newInstance() {
		return create();
	}

	@Override
	public void parse(Element element) {
		// The tag name, such as "buzzSentGift", is stored as the action, and every is* check
		// compares against it.
		action = element.getNodeName();
		distance = XmlUtils.getLongAttribute(element, "distance");
		date = XmlUtils.getDate(element, "date",
				MeetApp.DATE_FORMAT);

		// A Profile is always created, even when no user child exists, so getProfile is non-null
		// after parse.
		profile = new Profile();
		XmlUtils.parseChild(element, "user", profile);

		link = element.getAttribute("gotoLink");

		// groupSize only sets the starting list capacity. Photos and gifts stay null for event
		// kinds that don't carry them.
		int groupSize = XmlUtils.getIntAttribute(element, "groupSize");
		// Registration and leader events take no branch here and carry only the common fields.
		if (isAddPhoto()) {
			photos = new ArrayList<Image>(groupSize);
			XmlUtils.parseList(element, "photo", photos, new Image());
		} else if (isSentGift()){
			gifts = new ArrayList<Gift>(groupSize);
			XmlUtils.parseList(element, "gift", gifts, new Gift());
		} else if (isChangeStatus()) {
			status = element.getAttribute("status");
		}
	}

	public BuzzNotification create() {
		return new BuzzNotification();
	}

	public boolean isChangeStatus() {
		return "buzzChangeStatus".equals(action);
	}

	public Profile getProfile() {
		return profile;
	}

	public boolean isLookAtMeLeader() {
		return "buzzLookAtMeLeader".equals(action);
	}

	public Date getDate() {
		return date;
	}
}
