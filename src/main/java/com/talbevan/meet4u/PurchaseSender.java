/*
 * Reports stored purchase orders to the server's points-purchase endpoint and settles them once
 * they are accepted. sendPending starts one send for each order that MeetApp returns. send
 * extracts the user id from the stored payload and posts the product, order number, user id, token
 * and raw purchase JSON. onSuccess acts only on an "accepted" status: it deletes the order and,
 * when points are returned, stores them as the session balance and shows them on a money screen if
 * one is current. The other callbacks are empty, so a failed or rejected order is not deleted
 * here.
 */
package com.talbevan.meet4u;

import org.json.JSONException;
import org.json.JSONObject;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.billing.PurchaseResponse;
import com.talbevan.net.ApiListener;
import com.talbevan.net.ApiTask;

public class PurchaseSender implements ApiListener {
	private final PurchaseData purchase;
	
	public PurchaseSender(PurchaseData purchase) {
		this.purchase = purchase;
	}
	
	public static void sendPending() {
		for(final PurchaseData data : MeetApp.getInstance().getOrders()) {
			new PurchaseSender(data).send();
		}
	}
	
	public void send() {
		final String payload = purchase.getUserId();
		// the payload is either a JSON object with the user id or the bare id
		long userId;
		try {
			// Example: payload {"userId":42} gives 42. Payload "42" is not a JSON object, so it
			// falls through to parseLong and also gives 42. Anything else gives -1.
			userId = new JSONObject(payload).getLong("userId");
		} catch (JSONException e) {	
			try {
				userId = Long.parseLong(payload);
			} catch (NumberFormatException ee) {
				userId = -1;
			}
		}
		
		ApiTask task = new ApiTask(this, new PurchaseResponse());
		task.addParam("productId", purchase.getProductId());
		task.addParam("orderNumber", purchase.getOrderId());
		task.addParam("userId", userId);
		task.addParam("purchaseToken", purchase.getPurchaseToken());	
		task.addParam("rawJson", purchase.getIabJson());	
		task.execute(MeetApp.getHttpSession(), ApiUrl.ADD_POINTS_PURCHASED_V3_URL.toString());
	}

	@Override
	public void onStart(ApiTask t) {
	}

	@Override
	public void onProgress(ApiTask t, int code, int totalSize) {
	}

	@Override
	public void onError(ApiTask t, int code, String message) {
	}

	@Override
	public void onError(ApiTask t, int code, int messageCode) {
	}

	@Override
	public void onSuccess(ApiTask t, ApiResponse response) {
		final PurchaseResponse purchaseResponse = (PurchaseResponse) response;
		if("accepted".equals(purchaseResponse.getStatus())) {
			final MeetApp app = MeetApp.getInstance();
			app.deleteOrder(purchase.getOrderId());
			if(purchaseResponse.hasPoints()) {
				final int points = purchaseResponse.getPoints();
				app.getUserSession().setBalance(points);	
				final MeetActivity activity = app.getActivity();
				if(activity instanceof MoneyActivity) {
					((MoneyActivity) activity).setPoints(points);
				} else if(activity instanceof MoneyUSSRActivity) {
					((MoneyUSSRActivity) activity).showBalance(points);
				}
			}
		}
	}

	@Override
	public void onFinished(ApiTask t) {
	}
}
