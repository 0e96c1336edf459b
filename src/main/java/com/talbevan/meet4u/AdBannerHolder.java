/*
 * Wraps one AdView so a screen can load a banner targeted with the signed-in user's gender and
 * birthday, and forward pause, resume and destroy to it. load keeps the banner hidden until an ad
 * actually arrives and skips loading when Google Play services are unavailable, so no empty space
 * is shown when nothing loads.
 */
package com.talbevan.meet4u;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.talbevan.meet4u.server.Gender;
import com.talbevan.meet4u.server.Profile;

public class AdBannerHolder {

	final AdView adView;

	public AdBannerHolder(AdView view) {
		adView = view;
	}

	/**
	 * Falls back to an untargeted request when the session has no profile; otherwise sends the
	 * mapped gender code and the profile birthday.
	 */
	private AdRequest buildAdRequest() {
		MeetApp application = MeetApp.getInstance();
		UserSession userSession = application.getUserSession();
		Profile profile = userSession.getProfile();
		AdRequest request;

		if (profile != null) {
			// Ad request gender codes: 1 male, 2 female, 0 unknown
			int gender;
			Gender gen = profile.getGender();

			if (gen == Gender.MAN) {
				gender = 1;

			} else if (gen == Gender.WOMAN) {
				gender = 2;

			} else {
				gender = 0;
			}

			request = new AdRequest.Builder()
					.setGender(gender)
					.setBirthday(profile.getBirthday())
					.build();

		} else {
			request = new AdRequest.Builder().build();
		}
		return request;
	}

	public void destroy() {
		adView.destroy();
	}

	public void load() {
		// Hidden first so a reload or a failed request leaves no blank banner; onAdLoaded makes it
		// visible again.
		adView.setVisibility(View.GONE);
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(adView.getContext());

		// 0 means Google Play services are available
		if (status == 0) {
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					Log.d("GoogleAds", "onAdFailedToLoad: " + errorCode);
				}
			});
			try {
				adView.loadAd(buildAdRequest());

			} catch (Throwable e) {
				// Ignored.
			}
		}
	}

	public void pause() {
		adView.pause();
	}

	public void resume() {
		adView.resume();
	}
}
