/*
 * Decodes one server event, from JSON or XML, into a single object whose type string decides which
 * fields get filled. The type comes from the constructor, from the root key of a JSON body, or
 * from the XML element name. parse then runs at most one branch of an if-else chain keyed on that
 * type and leaves the fields of every other branch untouched. Types with no branch, such as
 * timeOut or noSession, carry only their name, and callers tell them apart through the isX
 * predicates. Nested payloads go to their own parsers.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.MeetApp;
import com.talbevan.xml.XmlParsable;
import com.talbevan.xml.XmlUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class ServerMessage implements JsonParsable, XmlParsable {

	/**
	 * Event type names. parse fills data only for names that have a branch below, so
	 * anotherLongPoll or serverUnderMaintenance yields an object holding just its type.
	 */
	public static final String[] TYPES = new String[]{"anotherLongPoll", "clientClosed", "noSession", "throwUser", "timeOut", "newMessage", "serviceOrdered", "serviceExpired",
		"systemMessage", "sentGift", "purchasePoints", "userFavMe", "userWatchMe", "userLikeMe", "serverUnderMaintenance",
		"infoMessage", "popupNotification", "newBuzz", "freepoints", "newEncounterMatch", "encounterMatch", "contactReadChat", "counters"};

	/**
	 * Chooses the parse branch and answers every isX predicate. Matching is case-sensitive, so
	 * "NewBuzz" matches nothing.
	 */
	private String type;

	// newMessage
	private int contactUnreadCount;

	/**
	 * Filled by systemMessage, purchasePoints and infoMessage from their "message" attribute.
	 */
	private String messageText;
	private PopupMessage dialog;
	/**
	 * Set only for newMessage. Both parse paths create it even when no "message" child is present.
	 */
	private ChatMessage message;
	/**
	 * Profile for newMessage and for the userFavMe, userWatchMe and userLikeMe events, and in XML
	 * also for purchasePoints. It stays null when the body lacks that child.
	 */
	private Profile contact;
	/**
	 * Filled only by newMessage; contactReadChat fills readChatContactId instead.
	 */
	private long contactId;
	/**
	 * Set by exactly the types listed in DATED_TYPES.
	 */
	private Date date;
	private String serviceName;

	// purchasePoints
	private int points;
	/**
	 * Read, together with points, only by purchasePoints.
	 */
	private String href;

	// popupNotification
	private PopupNotice popup;

	// counters
	private NotificationCounters counters;

	private int buzzCount;
	private Gift gift;
	/**
	 * Filled only by newMessage from the count of unreadMessages. It stays 0 when that child is
	 * missing, as contactUnreadCount does without contactUnreadMessages.
	 */
	private int unreadCount;

	// freepoints
	private InvitationSettings freePoints;

	// userLikeMe, userWatchMe, userFavMe, encounterMatch
	private String avatarUrl;

	// encounterMatch
	private EncounterMatch encounterMatch;

	/**
	 * Filled only by contactReadChat.
	 */
	private long readChatContactId;

	/**
	 * For reading from xml/json
	 */
	public ServerMessage() {

	}

	/**
	 * A message built with a type treats the JSON it parses as the body itself, so the root-key
	 * unwrapping in parse(JSONObject) is skipped.
	 */
	public ServerMessage(String type) {
		this.type = type;
	}

	public String getMessageText() {
		return messageText;
	}

	/**
	 * Carries the type over but no parsed data. A copy of a message whose type came from a root
	 * key therefore reads later JSON bodies directly as that type, with no unwrapping.
	 */
	public ServerMessage copy() {
		return new ServerMessage(type);
	}

	@Override
	public Chainable newInstance() {
		return copy();
	}

	public Gift getGift() {
		return gift;
	}

	public PopupNotice getPopup() {
		return popup;
	}

	/**
	 * Exactly the types whose parse branch reads a date, in both JSON and XML. date stays unset
	 * for every other type.
	 */
	public static final String[] DATED_TYPES = new String[]{"systemMessage", "sentGift", "purchasePoints", "userFavMe", "userWatchMe", "userLikeMe", "infoMessage", "encounterMatch"};

	@Override
	public void parse(JSONObject json) {
		// For {"newBuzz":{"@count":3}}, this sets type to "newBuzz" and continues with
		// {"@count":3}, so the newBuzz branch sets buzzCount to 3.
		if (type == null) {
			// the message type is the name of the single root key
			JSONArray names = json.names();
			type = names.optString(0);
			json = json.optJSONObject(type);
		}
		// At most one branch runs, because each predicate compares type against a different
		// literal.
		if (isNewMessage()) {
			contactId = json.optLong("contactId");
			this.message = new ChatMessage();
			JsonUtils.parseChild(json, "message", message);
			JSONObject contact = json.optJSONObject("contact");
			if (contact != null) {
				this.contact = new Profile();
				this.contact.parse(contact);
			}
			JSONObject unreadMessages = json.optJSONObject("unreadMessages");
			if (unreadMessages != null) {
				this.unreadCount = unreadMessages.optInt("@count");
			}
			JSONObject contactUnreadMessages = json.optJSONObject("contactUnreadMessages");
			if (contactUnreadMessages != null) {
				this.contactUnreadCount = contactUnreadMessages.optInt("@count");
			}
		} else if (isServiceOrdered() || isServiceExpired()) {
			serviceName = json.optString("@serviceName");
		} else if (isSystemMessage()) {
			messageText = json.optString("@message");
			date = JsonUtils.getDate(json, "@date", MeetApp.DATE_TIME_FORMAT);
		} else if (isSentGift()) {
			date = JsonUtils.getDate(json, "@date", MeetApp.DATE_TIME_FORMAT);
			gift = new Gift();
			JsonUtils.parseChild(json, "gift", gift);
		} else if (isPurchasePoints()) {
			date = JsonUtils.getDate(json, "@date", MeetApp.DATE_TIME_FORMAT);
			// Points come from the plain "points" key, not "@points". Unlike the XML branch, no
			// user is read here, so contact stays null for a JSON purchasePoints.
			points = json.optInt("points");
			messageText = json.optString("@message");
			href = json.optString("@href");
		} else if (isUserFavMe()) {
			date = JsonUtils.getDate(json, "@date", MeetApp.DATE_TIME_FORMAT);

			if (!json.isNull("user")) {
				contact = new Profile();

				JsonUtils.parseChild(json, "user", contact);
			}

			JSONObject avatar = json.optJSONObject("avatar");
			if (avatar != null) {
				avatarUrl = avatar.optString("@avatarUrl");
			}
		} else if (isUserWatchMe()) {
			date = JsonUtils.getDate(json, "@date", MeetApp.DATE_TIME_FORMAT);

			if (!json.isNull("user")) {
				contact = new Profile();

				JsonUtils.parseChild(json, "user", contact);
			}

			JSONObject avatar = json.optJSONObject("avatar");
			if (avatar != null) {
				avatarUrl = avatar.optString("@avatarUrl");
			}
		} else if (isUserLikeMe()) {
			date = JsonUtils.getDate(json, "@date", MeetApp.DATE_TIME_FORMAT);

			if (!json.isNull("user")) {
				contact = new Profile();

				JsonUtils.parseChild(json, "user", contact);
			}

			JSONObject avatar = json.optJSONObject("avatar");
			if (avatar != null) {
				avatarUrl = avatar.optString("@avatarUrl");
			}
		} else if (isInfoMessage()) {
			messageText = json.optString("@message");
			date = JsonUtils.getDate(json, "@date", MeetApp.DATE_TIME_FORMAT);
		} else if (isDialog()) {
			// The dialog, popup, free-points and counters parsers each receive the whole body
			// rather than a child of it.
			dialog = new PopupMessage();
			dialog.parse(json);
		} else if (isPopupNotification()) {
			popup = new PopupNotice();
			popup.parse(json);
		} else if (isNewBuzz()) {
			// optInt gives 0 when "@count" is missing.
			buzzCount = json.optInt("@count");
		} else if (isFreePoints()) {
			freePoints = new InvitationSettings();
			freePoints.parse(json);
		} else if (isEncounterMatch()) {
			// EncounterMatch.parse reads this same body, so its own date also comes from "@date",
			// along with gender, matchId and user.
			date = JsonUtils.getDate(json, "@date", MeetApp.DATE_TIME_FORMAT);
			encounterMatch = new EncounterMatch();
			encounterMatch.parse(json);

			JSONObject avatar = json.optJSONObject("avatar");
			if (avatar != null) {
				avatarUrl = avatar.optString("@avatarUrl");
			}
		} else if (isContactReadChat()) {
			// Reads the "@contactId" attribute key, unlike newMessage, which reads the plain
			// "contactId" key.
			readChatContactId = json.optLong("@contactId");
		} else if (isCounters()) {
			counters = new NotificationCounters(-1);
			counters.parse(json);
		}
	}

	public Profile getContact() {
		return contact;
	}

	public int getBuzzCount() {
		return buzzCount;
	}

	public PopupMessage getDialog() {
		return dialog;
	}

	public long getContactId() {
		return contactId;
	}

	public ChatMessage getMessage() {
		return message;
	}

	public NotificationCounters getCounters() {
		return counters;
	}

	public String getServiceName() {
		return serviceName;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public int getContactUnreadCount() {
		return contactUnreadCount;
	}

	public boolean isAnotherLongPoll() {
		return "anotherLongPoll".equals(type);
	}

	public boolean isClientClosed() {
		return "clientClosed".equals(type);
	}

	public boolean isTimeOut() {
		return "timeOut".equals(type);
	}

	public boolean isContactReadChat() {
		return "contactReadChat".equals(type);
	}

	public boolean isNoSession() {
		return "noSession".equals(type);
	}

	public boolean isThrowUser() {
		return "throwUser".equals(type);
	}

	public boolean isNewMessage() {
		return "newMessage".equals(type);
	}

	public boolean isServiceOrdered() {
		return "serviceOrdered".equals(type);
	}

	public boolean isServiceExpired() {
		return "serviceExpired".equals(type);
	}

	public boolean isSystemMessage() {
		return "systemMessage".equals(type);
	}

	public boolean isDialog() {
		return "dialog".equals(type);
	}

	public boolean isSentGift() {
		return "sentGift".equals(type);
	}

	public boolean isPurchasePoints() {
		return "purchasePoints".equals(type);
	}

	public boolean isUserFavMe() {
		return "userFavMe".equals(type);
	}

	public boolean isUserWatchMe() {
		return "userWatchMe".equals(type);
	}

	public boolean isUserLikeMe() {
		return "userLikeMe".equals(type);
	}

	public boolean isServerUnderMaintenance() {
		return "serverUnderMaintenance".equals(type);
	}

	public boolean isInfoMessage() {
		return "infoMessage".equals(type);
	}

	public boolean isPopupNotification() {
		return "popupNotification".equals(type);
	}

	public boolean isNewBuzz() {
		return "newBuzz".equals(type);
	}

	public boolean isCounters() {
		return "counters".equals(type);
	}

	public boolean isFreePoints() {
		return "freepoints".equals(type);
	}

	public boolean isEncounterMatch() {
		return "encounterMatch".equals(type);
	}

	@Override
	public void parse(Element e) {
		// Unlike the JSON path, the element name always replaces any type given to the
		// constructor. For <newBuzz count="3"/> this gives type "newBuzz" and buzzCount 3.
		// Attributes missing from the element come back from getAttribute as empty strings, not
		// null.
		type = e.getNodeName();
		if (isNewMessage()) {
			// In XML the contact id is read from a child element, not an attribute.
			contactId = XmlUtils.getLongElement(e, "contactId");
			this.message = new ChatMessage();
			XmlUtils.parseChild(e, "message", message);
			Element chatContact = XmlUtils.getChild(e, "contact");
			if (chatContact != null) {
				this.contact = new Profile();
				this.contact.parse(chatContact);
			}
			Element unreadMessages = XmlUtils.getChild(e, "unreadMessages");
			if (unreadMessages != null) {
				this.unreadCount = XmlUtils.getIntAttribute(unreadMessages, "count");
			}
			Element contactUnreadMessages = XmlUtils.getChild(e, "contactUnreadMessages");
			if (contactUnreadMessages != null) {
				this.contactUnreadCount = XmlUtils.getIntAttribute(contactUnreadMessages, "count");
			}
		} else if (isServiceOrdered() || isServiceExpired()) {
			serviceName = e.getAttribute("serviceName");
		} else if (isSystemMessage()) {
			messageText = e.getAttribute("message");
			date = XmlUtils.getDate(e, "date", MeetApp.DATE_TIME_FORMAT);
		} else if (isSentGift()) {
			date = XmlUtils.getDate(e, "date", MeetApp.DATE_TIME_FORMAT);
			gift = new Gift();
			XmlUtils.parseChild(e, "gift", gift);
		} else if (isPurchasePoints()) {
			date = XmlUtils.getDate(e, "date", MeetApp.DATE_TIME_FORMAT);
			points = XmlUtils.getIntAttribute(e, "points");
			messageText = e.getAttribute("message");
			href = e.getAttribute("href");
			// XML purchasePoints also reads a user child into contact, which the JSON branch does
			// not.
			Element user = XmlUtils.getChild(e, "user");
			if (user != null) {
				this.contact = new Profile();
				this.contact.parse(user);
			}
		} else if (isUserFavMe()) {
			date = XmlUtils.getDate(e, "date", MeetApp.DATE_TIME_FORMAT);

			Element user = XmlUtils.getChild(e, "user");
			if (user != null) {
				contact = new Profile();

				contact.parse(user);
			}

			Element avatar = XmlUtils.getChild(e, "avatar");
			if (avatar != null) {
				avatarUrl = avatar.getAttribute("avatarUrl");
			}
		} else if (isUserWatchMe()) {
			date = XmlUtils.getDate(e, "date", MeetApp.DATE_TIME_FORMAT);

			Element user = XmlUtils.getChild(e, "user");
			if (user != null) {
				contact = new Profile();

				contact.parse(user);
			}

			Element avatar = XmlUtils.getChild(e, "avatar");
			if (avatar != null) {
				avatarUrl = avatar.getAttribute("avatarUrl");
			}
		} else if (isUserLikeMe()) {
			date = XmlUtils.getDate(e, "date", MeetApp.DATE_TIME_FORMAT);

			Element user = XmlUtils.getChild(e, "user");
			if (user != null) {
				contact = new Profile();

				contact.parse(user);
			}

			Element avatar = XmlUtils.getChild(e, "avatar");
			if (avatar != null) {
				avatarUrl = avatar.getAttribute("avatarUrl");
			}
		} else if (isInfoMessage()) {
			messageText = e.getAttribute("message");
			date = XmlUtils.getDate(e, "date", MeetApp.DATE_TIME_FORMAT);
		} else if (isDialog()) {
			dialog = new PopupMessage();
			dialog.parse(e);
		} else if (isPopupNotification()) {
			popup = new PopupNotice();
			popup.parse(e);
		} else if (isNewBuzz()) {
			buzzCount = XmlUtils.getIntAttribute(e, "count");
		} else if (isFreePoints()) {
			freePoints = new InvitationSettings();
			freePoints.parse(e);
		} else if (isEncounterMatch()) {
			// EncounterMatch.parse reads the same element, so its date also comes from the "date"
			// attribute.
			date = XmlUtils.getDate(e, "date", MeetApp.DATE_TIME_FORMAT);
			encounterMatch = new EncounterMatch();
			encounterMatch.parse(e);

			Element avatar = XmlUtils.getChild(e, "avatar");
			if (avatar != null) {
				avatarUrl = avatar.getAttribute("avatarUrl");
			}
		} else if (isContactReadChat()) {
			// Read as an attribute of the event element, while newMessage reads its contactId from
			// a child element.
			readChatContactId = XmlUtils.getLongAttribute(e, "contactId");
		} else if (isCounters()) {
			counters = new NotificationCounters(-1);
			counters.parse(e);
		}
	}

	public long getReadChatContactId() {
		return readChatContactId;
	}

	public InvitationSettings getFreePoints() {
		return freePoints;
	}

	public EncounterMatch getEncounterMatch() {
		return encounterMatch;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}
}
