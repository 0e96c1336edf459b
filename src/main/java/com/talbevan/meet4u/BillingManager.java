/*
 * Starts paid purchases for the signed-in user and records the ones that complete. purchase and
 * purchaseService put the profile id, and optionally a price service name, into a JSON string and
 * pass it with the SKU to helper as an "inapp" or "subs" request. They only do this after the
 * one-argument login callback has set the supported flag; before that they show a toast. The
 * login(result, purchase) callback saves and sends each successful purchase, updates the profile,
 * and hands "inapp" purchases to consumePurchase.
 */
package com.talbevan.meet4u;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.Tariff;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements com.a.a.a.a.e, com.a.a.a.a.g,
		com.a.a.a.a.h, com.a.a.a.a.i {

	private com.a.a.a.a.d helper;
	private boolean supported;
	private final String userPrefix;

	public BillingManager(Context context) {
		helper = new com.a.a.a.a.d(context, "YOUR_BASE64_PUBLIC_KEY");
		// SKUs that start with the package name plus this suffix mark the active tariff plan paid
		// in the purchase callback.
		userPrefix = context.getPackageName() + ".sbscr_aduser_";
	}

	public void queryInventory() {
		if (helper != null) {
			helper.login((com.a.a.a.a.i) this);
		}
	}

	/**
	 * After dispose, queryInventory and consumePurchase do nothing because helper is null.
	 */
	public void dispose() {
		if (helper != null) {
			helper.login();
			helper = null;
		}
	}

	public void launchInApp(Activity activity, String skuId, String userId) {
		// Uses the same request code, 5555, as launchSubscription; only the "inapp" type differs.
		helper.login(activity, skuId, "inapp", 5555, this, userId);
	}

	public void purchase(Activity activity, String sku, boolean subscription) {
		UserSession user = MeetApp.getInstance().getUserSession();
		// Requires a session with a profile, because the id is read before the supported check.
		long userId = user.getProfile().getProfileId();

		if (isSupported()) {
			JSONObject json = new JSONObject();
			try {
				json.put("userId", userId);
			} catch (JSONException e) {
				// A failed put is only logged, and the launch still goes ahead.
				Log.e(MeetApp.TAG, e.getMessage(), e);
			}

			if (subscription) {
				launchSubscription(activity, sku, json.toString());
			} else {
				launchInApp(activity, sku, json.toString());
			}
		} else {
			Toast
					.makeText(activity,
							R.string.billing_not_supported,
							Toast.LENGTH_LONG).show();
		}

	}
	
	public void purchaseService(Activity activity, String sku, boolean subscription, String serviceName, Profile profile) {
		MeetApp app = MeetApp.getInstance();
		// When a profile is given, its id goes into the payload instead of the session user's.
		long userId = profile != null ? profile.getProfileId() : app.getUserSession().getProfile().getProfileId();

		if (isSupported()) {
			JSONObject json = new JSONObject();
			try {
				json.put("userId", userId);
				if (serviceName != null) {
					// The purchase callback reads this key back to decide on the badge.
					json.put("priceServiceName", serviceName);
				}
			} catch (JSONException e) {
				Log.e(MeetApp.TAG, e.getMessage(), e);
			}

			if (subscription) {
				launchSubscription(activity, sku, json.toString());
			} else {
				launchInApp(activity, sku, json.toString());
			}
		} else {
			Toast
					.makeText(activity,
							R.string.billing_not_supported,
							Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void login(com.a.a.a.a.j result) {
		supported = result.userId();
		// While supported stays false, purchase and purchaseService show the not-supported toast.
		if(supported) {
			queryInventory();
		}
	}

	@Override
	public void login(com.a.a.a.a.j result, com.a.a.a.a.k inventory) {
		// helper is null after dispose, so a late callback is ignored.
		if(helper != null && inventory != null) {
			List<com.a.a.a.a.l> purchases = inventory.userId("inapp");
			helper.login(purchases, null);
		}
	}

	@Override
	public void login(com.a.a.a.a.j result, com.a.a.a.a.l purchase) {
		if(result.userId()) {
			String userId = purchase.contactId();
			
			PurchaseData data = new PurchaseData(purchase.userId(), purchase.registration(),
					userId, purchase.abstract_(), purchase.id());
			
			MeetApp.getInstance().saveOrder(data);
			
			// Only an active tariff plan is marked paid; other SKUs skip this step.
			if(purchase.registration().startsWith(userPrefix)) {
				Profile userProfile = MeetApp.getInstance().getUserSession().getProfile();
				if(userProfile != null) {
					Tariff tariffPlan = userProfile.getTariffPlan();
					if(tariffPlan != null && tariffPlan.isActive()) {
						tariffPlan.setPaid(true);
					}
				}
			}
	        
	        if(!TextUtils.isEmpty(userId)) {
	        	
	        	String serviceName = null;
				// Unparseable JSON leaves serviceName null, so the badge step is skipped.
				try {
					serviceName = new JSONObject(userId).optString("priceServiceName");
				} catch (JSONException ignore) {}
	        	
				if(ServiceType.FEATURE_ME.getServiceId().equals(serviceName)) {
	        		MeetApp.getInstance().getUserSession().getProfile().ensureLookAtMeBadge();
	        	}
			}
	        
	        new PurchaseSender(data).send();
	        
	        // Subscriptions are not passed to consumePurchase.
	        if ("inapp".equals(purchase.login())) {
				consumePurchase(purchase);
			}
		}
	}

	public void consumePurchase(com.a.a.a.a.l purchase) {
		if (helper != null) {
			helper.login(purchase, this);
		}
	}

	@Override
	public void login(com.a.a.a.a.l purchase, com.a.a.a.a.j result) {
	}

	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Must not be called after dispose, which sets helper to null.
		return helper.login(requestCode, resultCode, data);
	}

	public boolean isSupported() {
		return supported;
	}

	public void queryPurchases() {
		// The cast picks which login overload receives this; queryInventory casts to the other
		// interface.
		helper.login((com.a.a.a.a.h) this);

	}

	public void launchSubscription(Activity activity, String skuKey,
			String userId) {
		helper.login(activity, skuKey, "subs", 5555,
				this, userId);

	}

}
