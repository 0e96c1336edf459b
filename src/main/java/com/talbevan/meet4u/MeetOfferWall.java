/*
 * Shows a list of offers fetched from the server below a header, and acts as its own page loader
 * for the list adapter. onCreate builds the adapter over an empty list. Each load request calls
 * loadOffers, which runs one ApiTask and returns the offers to the adapter as a single page.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.talbevan.list.InflatingListAdapter;
import com.talbevan.list.LoadingAdapterLoader;
import com.talbevan.list.LoadingListAdapter;
import com.talbevan.list.LoadingListLayout;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.response.Offer;
import com.talbevan.meet4u.server.response.OfferWallResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeetOfferWall extends MeetActivity implements LoadingAdapterLoader<Offer> {
	
	public static void start(Context context) {
		start(context, MeetOfferWall.class);
	}
	
	LoadingListAdapter<Offer> adapter;
	
	/**
	 * Holds the latest request, so the callback can ignore a response that belongs to any older
	 * task.
	 */
	ApiTask loader;
	
	private void loadOffers() {
		suppressDialog();
		loader = new ApiTask(new ServerCallback(this) {

			@Override
			protected void onResponse(ApiTask task, ApiResponse response) {
				if (task == loader) {
					List<Offer> list = ((OfferWallResponse) response).getOffers();
					if (list != null) {
						// The first argument is the page length; 12 offers report a 12-item page.
						adapter.onPageLoaded(list.size(), list);
					} else {
						// A missing list is reported as an empty page rather than skipped, so the
						// adapter still gets its callback.
						adapter.onPageLoaded(0, Collections.<Offer>emptyList());
					}
				}
			}
			
		}, new OfferWallResponse());
		loader.execute(MeetApp.getHttpSession(), ApiUrl.MEET_OFFER_WALL_URL.toString());
	}
	
	@Override
	public void load(LoadingListAdapter<Offer> listAdapter, int offset) {
		loadOffers();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meet_offer_wall);
		
		LoadingListLayout layout = (LoadingListLayout) ViewFinder.find(this, R.id.list_group);
		adapter = new InflatingListAdapter<Offer>(this, R.layout.meet_offer_item);
		
		View header = getLayoutInflater().inflate(R.layout.meet_offerwall_header, null);
		adapter.setup(layout, header, new ArrayList<Offer>());
	}
}
