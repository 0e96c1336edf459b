package com.talbevan.json;

import com.talbevan.Chainable;

import org.json.JSONObject;

/**
 * Filled in place by parseJson; next() supplies the instance for the following list element.
 */
public interface JsonParsable extends Chainable {

	void parseJson(JSONObject o);

}
