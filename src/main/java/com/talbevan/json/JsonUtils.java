/*
 * Reads values out of org.json objects and fills JsonParsable instances from nested objects and
 * arrays. getArray accepts a key holding either an array or a single object, and wraps a lone
 * object in a one-element array, so the keyed parseList reads either shape as a list. A missing
 * key gives null or leaves the instance untouched rather than throwing.
 */
package com.talbevan.json;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtils {

	public static Date getDate(JSONObject o, String fieldName, DateFormat format) {
		Date result = null;
		// optString returns an empty string for a missing key, so absent and empty fields both
		// give null; text the format rejects prints a stack trace and also gives null.
		String d = o.optString(fieldName);
		if (d != null && d.length() > 0) {
			try {
				result = format.parse(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static JSONArray getArray(final JSONObject o, final String fieldName) {
		JSONArray jsonArray = o.optJSONArray(fieldName);
		if (jsonArray == null) {
			final JSONObject object = o.optJSONObject(fieldName);
			if (object != null) {
				jsonArray = new JSONArray();
				jsonArray.put(object);
			}
		}
		return jsonArray;
	}

	public static JSONArray getJsonArray(final JSONObject owner,
			final String nestedObjectName, final String fieldName) {
		final JSONObject o = owner.optJSONObject(nestedObjectName);
		JSONArray jsonArray = null;
		if (o != null) {
			jsonArray = getArray(o, fieldName);
		}
		return jsonArray;
	}

	/**
	 * Elements that are not objects are skipped. Each parsed element is added, then newInstance()
	 * supplies the instance for the following element.
	 */
	public static <J extends JsonParsable> void parseList(final JSONArray jsonArray,
			final List<J> l, J template) {
		if (jsonArray == null) {
			return;
		}
		final int length = jsonArray.length();

		// The template itself becomes the first list element, and each later one comes from
		// newInstance; for [obj, 5, obj] two instances are added and the number is skipped.
		J instance = template;
		for (int i = 0; i < length; i++) {
			final JSONObject object = jsonArray.optJSONObject(i);
			if (object != null) {
				instance.parse(object);
				l.add(instance);
				instance = (J) instance.newInstance();
			}
		}
	}

	public static void parseChild(JSONObject owner, String name, JsonParsable instance) {
		JSONObject json = owner.optJSONObject(name);
		if (json != null) {
			instance.parse(json);
		}
	}

	public static <J extends JsonParsable> void parseList(JSONObject owner, String childName,
			List<J> list, J instance) {
		if (owner == null) {
			return;
		}
		parseList(getArray(owner, childName), list, instance);
	}
}
