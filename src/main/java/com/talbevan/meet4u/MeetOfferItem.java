/*
 * List row that shows one offer. init looks up the icon, title, description and reward views once,
 * and bind fills them from an Offer and shades the row according to its position.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.meet4u.server.response.Offer;
import com.talbevan.util.adapter.ItemView;

public class MeetOfferItem extends RelativeLayout implements ItemView<Offer> {
	
	private ImageView iconView;
	private TextView titleView;
	private TextView descriptionView;
	private TextView rewardView;

	public MeetOfferItem(Context context) {
		super(context);
	}

	public MeetOfferItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MeetOfferItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void init() {
		// Must run before bind, after the layout's children exist, because bind uses these fields.
		iconView = (ImageView)findViewById(R.id.icon);
		titleView = (TextView)findViewById(R.id.title);
		descriptionView = (TextView)findViewById(R.id.description);
		rewardView = (TextView)findViewById(R.id.reward);
	}

	@Override
	public void bind(Offer offer, int pos) {
		UiUtils.loadImage(iconView, offer.getImageUrl());
		titleView.setText(offer.getName());
		descriptionView.setText(offer.getDescription());
		String points = getResources().getString(R.string.offer_points_format, offer.getReward());
		rewardView.setText(points);
		// Odd positions (1, 3, …) get the odd background. Position 0 and other even positions get
		// the plain one.
		if (pos % 2 == 1) {
			setBackgroundResource(R.drawable.list_item_back_odd);
		} else {
			setBackgroundResource(R.drawable.list_item_back);
		}
	}

}
