package com.talbevan.json;

import com.talbevan.Chainable;

import org.json.JSONObject;

/**
 * Filled in place by parse; newInstance() supplies the instance for the following list element.
 */
public interface JsonParsable extends Chainable {

	void parse(JSONObject o);

}
