/*
 * Holds one purchasable product: its id, plan, cost text, point count and bonus lines, filled from
 * JSON by parse.
 */
package com.talbevan.meet4u.server;

import com.talbevan.Chainable;
import com.talbevan.json.JsonParsable;
import com.talbevan.json.JsonUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseOption implements JsonParsable, Serializable {

	private String  productId;
	private String  plan;
	private String  cost;
	private int     points;
	private String[] bonuses;

	public int getPoints() {
		return points;
	}

	public String getCost() {
		return cost;
	}

	public PurchaseOption copy() {
		return new PurchaseOption();
	}

	public String[] getBonuses() {
		return bonuses;
	}

	@Override
	public Chainable newInstance() {
		return copy();
	}

	@Override
	public void parse(JSONObject json) {
		productId = json.optString("@productId");
		plan = json.optString("@plan");
		cost = json.optString("@cost");
		// optInt gives 0 when "@points" is missing or not a number.
		points = json.optInt("@points");
		// "bonus" may hold an array or a single string. The array ["a","b"] yields a two-element
		// bonuses array, and the string "x" yields {"x"}. When getArray yields null and the key is
		// missing, optString gives "", so bonuses stays null.
		JSONArray bonus = JsonUtils.getArray(json, "bonus");
		if (bonus != null) {
			bonuses = new String[bonus.length()];
			for (int i = 0; i < bonuses.length; i++) {
				bonuses[i] = bonus.optString(i);
			}
		} else {
			// a single bonus comes as a plain string
			String bonusStr = json.optString("bonus");
			if (bonusStr != null && bonusStr.length() > 0) {
				bonuses = new String[1];
				bonuses[0] = bonusStr;
			}
		}
	}

	public String getPlan() {
		return plan;
	}

	public String getProductId() {
		return productId;
	}

}
