/*
 * Holds one comment with its id, time, author profile and text, filled from JSON by parse, where
 * id and time use "@"-prefixed keys.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.json.JsonUtils;
import com.talbevan.meet4u.MeetApp;

import java.util.Date;

import org.json.JSONObject;

public class Comment implements JsonParsable {
	private long id;
	private Date time;
	private Profile user;
	private String text;

	public Comment() {
	}

	public Comment(Profile user, String text) {
		this.user = user;
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public Profile getUser() {
		return user;
	}

	public Comment copy() {
		return new Comment();
	}

	@Override
	public Chainable newInstance() {
		return copy();
	}

	@Override
	public void parse(JSONObject json) {
		id = json.optLong("@id");
		time = JsonUtils.getDate(json, "@time", MeetApp.DATE_TIME_FORMAT);
		
		// A new Profile replaces any user given to the constructor, so after parse the author is
		// whatever JsonUtils.parseChild reads from the "user" child.
		user = new Profile();
		JsonUtils.parseChild(json, "user", user);
		text = json.optString("text");
	}

	public Date getTime() {
		return time;
	}

	public long getId() {
		return id;
	}
}
