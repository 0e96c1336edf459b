/*
 * Screen for buying points, either for the signed-in user or for another user's profile given by
 * id. onCreate decides which case applies. It then shows purchase options from the session, or
 * fetches them from the server behind a loading placeholder, and adds one row per option. Each buy
 * button carries its product id in its tag and passes it to the BillingManager. The same manager
 * gets first claim on activity results and is disposed in onDestroy. The balance line is refreshed
 * from the session on every resume.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevan.OneShotClickListener;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.PurchaseOption;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.response.BuyInfoResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.LongExtra;

import java.util.List;

public class MoneyActivity extends MeetActivity {
	
	private final static LongExtra CONTACT_ID_EXTRA = new LongExtra("contactId");
	
	/**
	 * Only the id travels in the intent. The profile itself is registered in session state first,
	 * so onCreate can look it up by that id.
	 */
	public static void start(Context context, Profile profile) {
		MeetApp.getInstance().getSessionState().addProfile(profile);
		Intent intent = new Intent(context, MoneyActivity.class);
		CONTACT_ID_EXTRA.put(intent, profile.getProfileId());
		context.startActivity(intent);
	}
	
	private TextView moneyView;
	LinearLayout contentLayout;
	private int points;
	
	BillingManager purchaseHelper;
	
	Profile profile;
	/** True when points are bought for another user's profile. */
	private boolean forOtherProfile;
	
	private void bindFreePoints(View view) {
		((TextView) ViewFinder.find(view, R.id.points)).setText(R.string.free_points_price);
		((TextView) ViewFinder.find(view, R.id.bonus)).setVisibility(View.GONE);
		
		Button buyButton = (Button) ViewFinder.find(view, R.id.price);
		buyButton.setText(R.string.more_info);
		// Clears the tag, since this row's button opens the free points screen rather than buying
		// a product.
		buyButton.setTag(null);
		buyButton.setOnClickListener(new OneShotClickListener(clickGuard) {
			@Override
			public void onClicked(View v) {
				FreepointsActivity.open(MoneyActivity.this);
			}
		});
		
		((TextView) ViewFinder.find(view, R.id.plan)).setVisibility(View.GONE);
	}
	
	private void bindPurchaseOption(PurchaseOption option, View view) {
		((TextView) ViewFinder.find(view, R.id.points))
				.setText(getResources().getString(R.string.points, option.getPoints()));
		
		TextView bonusView = (TextView) ViewFinder.find(view, R.id.bonus);
		String[] bonuses = option.getBonuses();
		if (bonuses != null && bonuses.length > 0) {
			if (bonuses.length > 1) {
				StringBuilder bonusText = new StringBuilder();
				for (String bonus : bonuses) {
					bonusText.append(bonus).append('\n');
				}
				// Drops the separator left after the last bonus; for example, ["a","b"] first
				// becomes "a\nb\n" and then "a\nb".
				bonusText.setLength(bonusText.length() - 1);
				bonusView.setText(bonusText.toString());
			} else {
				bonusView.setText(bonuses[0]);
			}
			bonusView.setVisibility(View.VISIBLE);
		} else {
			bonusView.setVisibility(View.GONE);
		}
		
		Button buyButton = (Button) ViewFinder.find(view, R.id.price);
		buyButton.setText(option.getCost());
		// The click handler reads this tag back to know which product to buy.
		buyButton.setTag(option.getProductId());
		buyButton.setOnClickListener(new OneShotClickListener(clickGuard) {
			@Override
			public void onClicked(View v) {
				String productId = (String) v.getTag();
				purchaseHelper.purchaseService(MoneyActivity.this, productId, false, null, profile);
			}
		});
		
		
		TextView planView = (TextView) ViewFinder.find(view, R.id.plan);
		String plan = option.getPlan();
		if (!TextUtils.isEmpty(plan)) {
			planView.setText(plan);
			planView.setVisibility(View.VISIBLE);
		} else {
			// An empty plan is hidden with INVISIBLE, which still reserves its space, whereas a
			// missing bonus uses GONE.
			planView.setVisibility(View.INVISIBLE);
		}
	}
	
	private void loadOptions(Profile profile) {
		suppressDialog();
		serverApi.getGivePointsPrice(profile.getProfileId(), new ServerCallback(this) {
			@Override
			protected void onError(ApiTask task, ApiResponse response) {
				super.onError(task, response);
				// The loading placeholder is removed on failure too, after the default error
				// handling runs.
				contentLayout.removeView(loadingView);
			}

			@Override
			protected void onResponse(ApiTask task, ApiResponse response) {
				contentLayout.removeView(loadingView);
				LayoutAnimationController anim = AnimationUtils.loadLayoutAnimation(MoneyActivity.this, 
						R.anim.layout_fade_in);
				// Set before showOptions adds the rows, so the rows appear with the fade-in
				// animation.
				contentLayout.setLayoutAnimation(anim);
				BuyInfoResponse rs = (BuyInfoResponse) response;
				
				showOptions(rs.getOptions());
			}
		});
	}
	
	View loadingView;
	
	private void showOptions(List<PurchaseOption> options) {
		if (options != null) {
			// The free points row is offered only when buying for oneself and each invite earns
			// points, and it goes above the paid options. A null list adds nothing, not even this
			// row.
			if (!forOtherProfile && userSession.getInvitationSettings().getPointsPerInvite() > 0) {
				View freePointsView = getLayoutInflater()
						.inflate(R.layout.points_price_item, contentLayout, false);
				bindFreePoints(freePointsView);
				contentLayout.addView(freePointsView);
			}
			for (PurchaseOption option : options) {
				View optionView = getLayoutInflater()
						.inflate(R.layout.points_price_item, contentLayout, false);
				bindPurchaseOption(option, optionView);
				contentLayout.addView(optionView);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing manager sees each result first; only results it does not handle reach the
		// default path.
		if (!purchaseHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.money_activity);
		
		moneyView = (TextView) ViewFinder.find(this, R.id.money);
		contentLayout = (LinearLayout) ViewFinder.find(this, R.id.content);
		
		
		Profile myProfile = userSession.getProfile();
		long contactId = CONTACT_ID_EXTRA.get(getIntent());
		// An id that is not in session state leaves profile null, which counts as buying for
		// oneself.
		profile = sessionState.getProfileById(contactId);
		
		// Matching ids also mean buying for oneself, so a profile passed for the user's own
		// account shows the cached session options.
		forOtherProfile = profile != null && myProfile.getProfileId() != profile.getProfileId();
		if (forOtherProfile) {
			loadingView = getLayoutInflater().inflate(R.layout.loading, contentLayout, false);
			contentLayout.addView(loadingView);
			loadOptions(profile);
		} else {
			showOptions(userSession.getPurchaseOptions());
		}
		
		// Created after the rows are bound; the buy listeners only read this field when clicked.
		purchaseHelper = new BillingManager(this);
		purchaseHelper.queryPurchases();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		purchaseHelper.dispose();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Read again on each resume, so the shown balance follows the session whenever the screen
		// comes back.
		points = userSession.getBalance();
		setPoints(points);
	}
	
	protected void setPoints(int points) {
		moneyView.setText(getResources().getString(R.string.points, points));
	}
}
