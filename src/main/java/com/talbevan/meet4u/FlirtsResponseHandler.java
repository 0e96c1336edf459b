/*
 * Handles one page of the flirts list response. It stores the total in the app, adds the profiles
 * to the activity's list, and sorts any separators before storing and applying them. It then
 * updates the shown total and clears pageRequested, so the activity can request the next page.
 */
package com.talbevan.meet4u;

import java.util.Collections;
import java.util.List;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.response.RatingListResponse;
import com.talbevan.net.ApiTask;

/**
 * Applies one page of the flirts list: total, profiles and sorted separators.
 */
class FlirtsResponseHandler extends ServerCallback {

	final FlirtsActivity activity;

	FlirtsResponseHandler(FlirtsActivity activity, MeetActivity host) {
		super(host);
		this.activity = activity;
	}

	@Override
	protected void onResponse(ApiTask task, ApiResponse baseResponse) {
		RatingListResponse response = (RatingListResponse) baseResponse;

		int total = response.getTotal();

		activity.app.setTotal(total);

		List<Profile> profiles = response.getItems();
		activity.users.addAll(profiles);
		List separators = response.getSeparators();

		if (separators != null) {
			// Sorts in place; the raw list relies on its elements being Comparable.
			Collections.sort(separators);
			activity.app.addSeparators(separators);
			activity.applySeparators(separators);
		}

		activity.updateTotal(total);
		activity.pageRequested = false;
	}
}
