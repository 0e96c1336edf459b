/*
 * Shows a dialog that lists the session's products for the admob tariff service, sorted, with one
 * row per product giving its duration, price and cost per day. Rows are built in the constructor
 * from the session as it is at that moment, so products must already be loaded. Clicking a row or
 * its button reads the Product from the view tag, starts a purchase through the billing manager
 * and closes the dialog.
 */
package com.talbevan.meet4u;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.meet4u.server.Product;
import com.talbevan.meet4u.server.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TariffDialog implements View.OnClickListener {
	
	private BillingManager billingManager;
	private Dialog dialog;
	private Activity activity;
	
	public TariffDialog(Activity activity, BillingManager billingManager) {
		this.activity = activity;
		this.billingManager = billingManager;
		dialog = new Dialog(activity, R.style.Theme_AudioDialog);
		dialog.setContentView(R.layout.subscribe_dialog);
		// Tariff rows are appended to this container in list order.
		ViewGroup root = (ViewGroup)dialog.findViewById(R.id.container);		
		populateTariffs(root);
	}

	private void populateTariffs(ViewGroup root) {
		final Context context = dialog.getContext();
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final List<Product> products = getAdmobTariffs();
		for(Product product : products) {
			final View view = createTariffView(inflater, root, product);
			// Both the row and its inner button carry the Product and this listener, so a click on
			// either leads to the same purchase.
			view.setTag(product);
			view.setOnClickListener(this);
			root.addView(view);
		}		
	}

	private View createTariffView(LayoutInflater inflater, ViewGroup root, Product product) {
		View view = inflater.inflate(R.layout.subscription_item, root, false);
		Resources res = root.getResources();
		// Adds 4dp of bottom padding, converted to pixels, to space out the rows.
		view.setPadding(0, 0, 0, UiUtils.dpToPx(res, 4));
		final TextView duration = (TextView) view.findViewById(R.id.duration);
		duration.setText(MeetApp.getInstance().formatUnit(
				product.getDurationUnits(), product.getDuration()));
		final TextView price = (TextView) view.findViewById(R.id.price);
		price.setText(res.getString(R.string.subscr_cost_format, 
				product.getCost()));
		final TextView costPerDay = (TextView) view.findViewById(R.id.cost_per_day);
		costPerDay.setText(product.getCostPerDay());
		final View button = view.findViewById(R.id.button);
		button.setTag(product);
		button.setOnClickListener(this);
		return view;
	}

	private List<Product> getAdmobTariffs() {
		// Returns an empty list when there is no session or no loaded products, so the dialog then
		// shows no rows.
		List<Product> result = new ArrayList<Product>();
		final UserSession session = MeetApp.getInstance().getUserSession();
		if(session != null) {
			final List<Product> products = session.getProducts();
			if(products != null) {
				final String type = ServiceType.ADMOB_TARIFF.getServiceId();
				for(Product product : products) {
					// Compares the service name without case against the admob tariff service id.
					if(type.equalsIgnoreCase(product.getServiceName())) {
						result.add(product);
					}
				}
			}
		}
		// Sorts by Product's natural ordering.
		Collections.sort(result);
		return result;
	}

	public void show() {
		this.dialog.show();
	}

	public void bindProfile(Profile profile) {
		final ImageView avatar = (ImageView) dialog.findViewById(R.id.avatar);
		profile.getGender().setSmallImage(avatar);
		UiUtils.loadImage(avatar, profile.getAvatarUrl());
		final TextView nameView = (TextView) dialog.findViewById(R.id.name);
		nameView.setText(profile.getUserName());
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed on every click, even when the tag is not a Product and nothing
		// is bought.
		Object tag = v.getTag();
		if(tag instanceof Product) {
			Product product = (Product) tag;
			billingManager.purchase(activity, product.getProductId(), true);
		}
		dialog.dismiss();		
	}

}
