/*
 * Maps numeric server codes to ethnicity constants, each paired with a string resource for its
 * label.
 */
package com.talbevan.meet4u.server;

import com.talbevan.meet4u.R;

public enum Ethnicity {

	UNDEFINED(0, R.string.eth_undef),

	LATINO(1, R.string.eth_latino),
	BLACK(2, R.string.eth_black),
	NATIVE(3, R.string.eth_native),
	ASIAN(4, R.string.eth_asian),
	INDIAN(5, R.string.eth_indian),
	PACIFIC(6, R.string.eth_pacific),
	WHITE(7, R.string.eth_white),
	EAST(8, R.string.eth_east),
	MIX(9, R.string.eth_mix);

	private int code;
	private int labelRes;

	private Ethnicity(int code, int labelRes) {
		this.code = code;
		this.labelRes = labelRes;
	}

	/**
	 * Searches linearly through values(). Any code without a match, such as 42, returns UNDEFINED,
	 * which is also what code 0 yields.
	 */
	public static Ethnicity fromCode(int code) {
		for (Ethnicity ethnicity : values()) {
			if (ethnicity.code == code)
				return ethnicity;
		}
		return UNDEFINED;
	}
}
