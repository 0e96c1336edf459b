package com.talbevan.meet4u;

import java.util.Collections;
import java.util.List;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.response.RatingListResponse;
import com.talbevan.net.ApiTask;

/**
 * Applies one page of the flirts list: total, profiles and sorted photos.
 */
class FlirtsResponseHandler extends ServerCallback {

	final FlirtsActivity activity;

	FlirtsResponseHandler(FlirtsActivity activity, MeetActivity app) {
		super(app);
		this.activity = activity;
	}

	@Override
	protected void onResponse(ApiTask task, ApiResponse baseResponse) {
		// The task must return a RatingListResponse, otherwise a ClassCastException is thrown.
		RatingListResponse response = (RatingListResponse) baseResponse;

		int total = response.getTotal();

		activity.app.setTotal(total);

		List<Profile> profiles = response.getItems();
		activity.users.addAll(profiles);
		List photos = response.getSeparators();

		if (photos != null) {
			// The raw list is sorted in place, so its elements must be mutually Comparable.
			Collections.sort(photos);
			activity.app.addSeparators(photos);
			activity.applyItems(photos);
		}

		activity.updateItem(total);
		// Cleared only after the whole response has been applied.
		activity.pageRequested = false;
	}
}
