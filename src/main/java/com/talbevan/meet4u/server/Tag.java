/*
 * A tag made of an id and a name. It is either parsed from JSON or built locally through
 * create(String).
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;

import org.json.JSONObject;

public class Tag implements JsonParsable {

	private long id;
	private String name;

	public static Tag create(String name) {
		Tag tag = new Tag();
		// A locally built tag gets id -1 instead of the default 0.
		tag.id = -1L;
		tag.name = name;
		return tag;
	}

	/**
	 * Returns an empty tag with id 0 and a null name until parse runs.
	 */
	public Tag create() {
		return new Tag();
	}

	@Override
	public Chainable newInstance() {
		return create();
	}

	@Override
	public void parse(JSONObject element) {
		id = element.optLong("@id");
		name = element.optString("@name");
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the name, which is never null after parse because optString yields "" for a missing
	 * key.
	 */
	@Override
	public String toString() {
		return name;
	}

	public long getId() {
		return id;
	}
}
