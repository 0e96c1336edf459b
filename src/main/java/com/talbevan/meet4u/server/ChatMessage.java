/*
 * Holds one chat message, filled by parse from either a JSON object, where attributes sit under
 * "@"-prefixed keys, or an XML element carrying the same names as attributes and children. The
 * type string drives the isAudio, isVideo, isWink and isGift tests, direction drives isIncome, and
 * readStatus drives the read, unread and checked tests. Image, audio and video attachments are
 * built only when their child is present. sendFailed is never parsed and changes only through its
 * setter.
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

public class ChatMessage implements JsonParsable, XmlParsable {
	private long id;
	
	private String type;
	private String direction;
	private Date date;
	private String text;
	private Sound audio;
	/**
	 * Holds the parsed status, or "read", "unread" or "check" once setRead or markChecked has run.
	 * The tests ignore case, so a parsed "READ" counts as read. An empty or unknown value makes
	 * isRead, isUnread and isChecked all false.
	 */
	private String readStatus;
	
	private Date readDate;
	
	private Image image;
	private boolean sendFailed;
	private Video video;
	
	public ChatMessage() {
	}
	
	public ChatMessage(String text) {
		this.text = text;
	}
	
	public Image getImage() {
		return image;
	}

	public void markChecked() {
		readStatus = "check";
	}
	
	public String getText() {
		return text;
	}
	
	public Video getVideo() {
		return video;
	}

	public Date getReadDate() {
		return readDate;
	}

	public boolean isWink() {
		return "wink".equals(type);
	}

	public boolean isVideo() {
		return "video".equals(type);
	}

	/**
	 * Only the image is tested as a field; audio, video, wink and gift are judged by type alone. A
	 * message of type "text" with no attachedFile is text-only, while the same message with an
	 * attachedFile is not.
	 */
	public boolean isTextOnly() {
		return !isAudio() && !isVideo() && !isWink() && !isGift() && getImage() == null;
	}
	
	public Sound getAudio() {
		return audio;
	}

	public boolean isGift() {
		return "gift".equals(type);
	}

	@Override
	public Chainable newInstance() {
		return copy();
	}

	@Override
	public void parse(JSONObject json) {
		id = json.optLong("@id");
		direction = json.optString("@direction");
		type = json.optString("@type");
		date = JsonUtils.getDate(json, "@date", MeetApp.DATE_TIME_FORMAT);
		text = json.optString("text");
		readStatus = json.optString("@readStatus");
		readDate = JsonUtils.getDate(json, "@readDate", MeetApp.DATE_TIME_FORMAT);
		
		// isNull is true both for a missing key and for a JSON null, so either case leaves this
		// attachment unset.
		if (!json.isNull("attachedFile")) {
			image = new Image();
			JsonUtils.parseChild(json, "attachedFile", image);
		}

		if (!json.isNull("attachedAudio")) {
			audio = new Sound();
			JsonUtils.parseChild(json, "attachedAudio", audio);
		}
		
		if (!json.isNull("attachedVideo")) {
			video = new Video();
			JsonUtils.parseChild(json, "attachedVideo", video);
		}
	}

	public void setImage(Image image) {
		this.image = image;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public void setReadDate(Date readDate) {
		this.readDate = readDate;
	}

	@Override
	public void parse(Element e) {
		// getAttribute returns an empty string for a missing attribute, so direction, type and
		// readStatus then become empty rather than null.
		id = XmlUtils.getLongAttribute(e, "id");
		direction = e.getAttribute("direction");
		type = e.getAttribute("type");
		date = XmlUtils.getDate(e, "date", MeetApp.DATE_TIME_FORMAT);
		text = XmlUtils.getElementText(e, "text");
		readStatus = e.getAttribute("readStatus");
		readDate = XmlUtils.getDate(e, "readDate", MeetApp.DATE_TIME_FORMAT);
		
		Element atachedFile = XmlUtils.getChild(e, "attachedFile");
		if (atachedFile != null) {
			image = new Image();
			image.parse(atachedFile);
		}

		Element atachedAudio = XmlUtils.getChild(e, "attachedAudio");
		if (atachedAudio != null) {
			audio = new Sound();
			audio.parse(atachedAudio);
		}
		
		Element atachedVideo = XmlUtils.getChild(e, "attachedVideo");
		if (atachedVideo != null) {
			video = new Video();
			video.parse(atachedVideo);
		}
	}

	public void setSendFailed(boolean sendFailed) {
		this.sendFailed = sendFailed;
	}
	
	/**
	 * Any direction other than exactly "income", including an empty one, counts as not incoming.
	 */
	public boolean isIncome() {
		return "income".equals(direction);
	}

	public boolean isChecked() {
		return "check".equalsIgnoreCase(readStatus);
	}

	/**
	 * Returns a new empty message that takes none of this one's fields; newInstance returns this
	 * result.
	 */
	public ChatMessage copy() {
		return new ChatMessage();
	}

	public Date getDate() {
		return date;
	}

	public boolean isAudio() {
		return "audio".equals(type);
	}

	public boolean isSendFailed() {
		return sendFailed;
	}

	public long getId() {
		return id;
	}

	public void setRead(boolean isRead) {
		if (isRead) {
			readStatus = "read";
		} else {
			readStatus = "unread";
		}
	}

	public boolean isRead() {
		return "read".equalsIgnoreCase(readStatus);
	}

	public boolean isUnread() {
		return "unread".equalsIgnoreCase(readStatus);
	}

}
