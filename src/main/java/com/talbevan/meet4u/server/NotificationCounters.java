/*
 * Tracks per-section item counts, each paired with a "New" count, along with the server timestamp
 * they were sent with. defaultValue marks a counter the server didn't send, because both parsers
 * store it for any missing key. copyChangesTo merges only the sent counters into another instance.
 * compareTo orders instances by timestamp.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.xml.XmlParsable;
import com.talbevan.xml.XmlUtils;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class NotificationCounters implements JsonParsable, XmlParsable, Serializable, Comparable {

	/**
	 * A sentinel meaning "not sent". With -1, for example, a missing guests stays -1 and
	 * copyChangesTo skips it, while a real 0 is still copied.
	 */
	private final int defaultValue;
	private long timestamp;

	private int notifications;
	private int notificationsNew;
	private int guests;
	private int guestsNew;
	private int favsMe;
	private int favsMeNew;
	private int presents;
	private int presentsNew;
    private int likers;
    private int likersNew;
    private int encMatches;
    private int encMatchesNew;
    private int encLikes;
    private int encLikesNew;

    /**
     * With a default of 0, a counter the server reports as 0 looks the same as one it omitted.
     */
    public NotificationCounters() {
        this(0);
    }

	public NotificationCounters(int defaultValue) {
		this.defaultValue = defaultValue;
	}

	public int getFavsMe() {
		return favsMe;
	}

	/**
	 * Raw Comparable, so passing anything other than NotificationCounters throws
	 * ClassCastException from the cast.
	 */
	@Override
	public int compareTo(Object another) {
		return timestampDiff((NotificationCounters) another);
	}

	public int getEncMatchesNew() {
		return encMatchesNew;
	}

	public int getLikers() {
		return likers;
	}

	public int getGuests() {
		return guests;
	}

	/**
	 * Long.compare returns -1, 0 or 1 and avoids the overflow that subtracting two longs could
	 * cause.
	 */
	public int timestampDiff(NotificationCounters another) {
		return Long.compare(timestamp, another.timestamp);
	}

	@Override
	public Chainable newInstance() {
		return create();
	}

	@Override
	public void parse(JSONObject element) {
		// A missing ts becomes 0, so such instances sort before any timestamped one.
		timestamp = element.optLong("@ts");

		notifications = element.optInt("@notifications", defaultValue);
		notificationsNew = element.optInt("@notificationsNew", defaultValue);
		guests = element.optInt("@guests", defaultValue);
		guestsNew = element.optInt("@guestsNew", defaultValue);
		favsMe = element.optInt("@favsMe", defaultValue);
		favsMeNew = element.optInt("@favsMeNew", defaultValue);
		presents = element.optInt("@presents", defaultValue);
		presentsNew = element.optInt("@presentsNew", defaultValue);
		likers = element.optInt("@likers", defaultValue);
		likersNew = element.optInt("@likersNew", defaultValue);
		encMatches = element.optInt("@encMatches", defaultValue);
		encMatchesNew = element.optInt("@encMatchesNew", defaultValue);
		encLikes = element.optInt("@encLikes", defaultValue);
		encLikesNew = element.optInt("@encLikesNew", defaultValue);
	}

	@Override
	public void parse(Element element) {
		timestamp = XmlUtils.getLongAttribute(element, "ts");

		notifications = XmlUtils.getIntAttribute(element, "notifications", defaultValue);
		notificationsNew = XmlUtils.getIntAttribute(element, "notificationsNew", defaultValue);
		guests = XmlUtils.getIntAttribute(element, "guests", defaultValue);
		guestsNew = XmlUtils.getIntAttribute(element, "guestsNew", defaultValue);
		favsMe = XmlUtils.getIntAttribute(element, "favsMe", defaultValue);
		favsMeNew = XmlUtils.getIntAttribute(element, "favsMeNew", defaultValue);
		presents = XmlUtils.getIntAttribute(element, "presents", defaultValue);
		presentsNew = XmlUtils.getIntAttribute(element, "presentsNew", defaultValue);
		likers = XmlUtils.getIntAttribute(element, "likers", defaultValue);
		likersNew = XmlUtils.getIntAttribute(element, "likersNew", defaultValue);
		encMatches = XmlUtils.getIntAttribute(element, "encMatches", defaultValue);
		encMatchesNew = XmlUtils.getIntAttribute(element, "encMatchesNew", defaultValue);
		encLikes = XmlUtils.getIntAttribute(element, "encLikes", defaultValue);
		encLikesNew = XmlUtils.getIntAttribute(element, "encLikesNew", defaultValue);
	}

	/**
	 * Passes defaultValue on, so instances made through newInstance share the same sentinel.
	 */
	public NotificationCounters create() {
		return new NotificationCounters(defaultValue);
	}

	public int getEncMatches() {
		return encMatches;
	}

	public int getEncLikesNew() {
		return encLikesNew;
	}

	/**
	 * Copies each counter that differs from this instance's defaultValue into the target, leaving
	 * the target's other fields and its timestamp as they were. It returns true if at least one
	 * counter was copied. Example: with defaultValue -1, guests 3 and all others -1, the target's
	 * guests becomes 3 and the result is true.
	 */
	public boolean copyChangesTo(NotificationCounters unread) {

		boolean changed = false;

		// A counter that equals the sentinel is never copied, even when the server really sent
		// that value.
		if (notifications != defaultValue) {
			unread.notifications = notifications;
			changed = true;
		}
		if (notificationsNew != defaultValue) {
			unread.notificationsNew = notificationsNew;
			changed = true;
		}
		if (guests != defaultValue) {
			unread.guests = guests;
			changed = true;
		}
		if (guestsNew != defaultValue) {
			unread.guestsNew = guestsNew;
			changed = true;
		}
		if (favsMe != defaultValue) {
			unread.favsMe = favsMe;
			changed = true;
		}
		if (favsMeNew != defaultValue) {
			unread.favsMeNew = favsMeNew;
			changed = true;
		}
		if (presents != defaultValue) {
			unread.presents = presents;
			changed = true;
		}
		if (presentsNew != defaultValue) {
			unread.presentsNew = presentsNew;
			changed = true;
		}
		if (likers != defaultValue) {
			unread.likers = likers;
			changed = true;
		}
		if (likersNew != defaultValue) {
			unread.likersNew = likersNew;
			changed = true;
		}
		if (encMatches != defaultValue) {
			unread.encMatches = encMatches;
			changed = true;
		}
		if (encMatchesNew != defaultValue) {
			unread.encMatchesNew = encMatchesNew;
			changed = true;
		}
		if (encLikes != defaultValue) {
			unread.encLikes = encLikes;
			changed = true;
		}
		if (encLikesNew != defaultValue) {
			unread.encLikesNew = encLikesNew;
			changed = true;
		}

		// False means every counter still held the sentinel, so the target was left unchanged.
		return changed;
	}
}
