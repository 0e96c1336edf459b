/*
 * Shows profiles as list rows of up to three tiles, so getCount returns the number of rows, not
 * items. In three-across mode every row holds three tiles. Otherwise row 0 holds one large tile,
 * row 1 holds two, and later rows hold three. Each row is a horizontal LinearLayout whose tag
 * caches its three child views for reuse. Each tile's tag stores its item index, which onClick
 * forwards to the list as an item click. createItemView sizes each avatar as a percentage of the
 * screen width.
 */
package com.talbevan.meet4u;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbevan.list.BaseLoadingAdapter;
import com.talbevan.list.PagedAdapterLoader;
import com.talbevan.meet4u.server.Profile;

public class LookAtMeAdapter extends BaseLoadingAdapter<Profile> 
							implements View.OnClickListener{
	
	/**
	 * Chooses between the uniform three-per-row layout and the 1-2-3 layout.
	 */
	private final boolean threeAcross;
	private Profile profile;
	
	public LookAtMeAdapter(PagedAdapterLoader<Profile> loader, Profile profile, boolean threeAcross) {
		super(loader);
		this.threeAcross = threeAcross;
		this.profile = profile;
	}

	@Override
	public int getCount() {
		
		int itemCount = super.getCount();
		
		int numOfRows = 1;
		if (threeAcross) {
			// Ceiling division: 7 items give (7+2)/3 = 3 rows.
			numOfRows = ((itemCount + 3 - 1) / 3);
		} else {
			// Row 0 holds 1 item, row 1 holds 2, then rows hold 3. For 7 items: (7-3+2)/3+2 = 4
			// rows. No items give no rows.
			if(itemCount <= 1){
				numOfRows = itemCount;
			} else if(itemCount <= 3){
				numOfRows = 2;
			} else {
				numOfRows = (itemCount - 3 + 3 - 1) / 3 + 2;
			}
		}
		
		return numOfRows;
	}
	
	@Override
	public View getView(int position, View convertView, 
                                          ViewGroup parent) {
		LinearLayout layout = (LinearLayout) convertView;
		
		if (layout == null) {
			layout = new LinearLayout(parent.getContext().getApplicationContext());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setWeightSum(1);
			layout.setOnClickListener(null);
			layout.setPadding(0, 1, 0, 1);
			// The tag holds a three-slot cache of item views, indexed by column slot.
			layout.setTag(new View[3]);
		} else {
			// Reused rows are emptied, but their cached tiles stay in the tag to be rebound.
			layout.removeAllViews();
		}
		
		int firstIndex = 0;
		int count = 3;
		if(threeAcross){
			layout.setGravity(Gravity.LEFT);
			firstIndex = position * 3;
		} else {
			if(position == 0){
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				count = 1;
			} else if(position == 1){
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				count = 2;
				// Row 1 starts at item 1, right after the single tile in row 0.
				firstIndex = position * 1;
			} else {
				layout.setGravity(Gravity.LEFT);
				// Row p starts at item 3(p-1); for example, row 3 starts at item 6.
				firstIndex = (position - 2) * 3 + 3;
			}
		}
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		// With weightSum 1, each tile gets an equal share: one half when count is 2, one third
		// when it is 3.
		params.weight = 1f / count;  
		params.gravity = Gravity.CENTER_VERTICAL;
		
		View[] cache = (View[]) layout.getTag();
		
		// Stops at the item count, so the last row may hold fewer tiles.
		for(int i = firstIndex ; i < firstIndex + count && i < super.getCount() ; i++){
			// Maps an item to its column slot, for example item 7 to (7-3)%3 = 1.
			int k = i >= 3 ? (i - 3) % 3 : i % 3 ; 
			
			View view = createItemView(i, cache[k], layout);
			cache[k] = view;
			view.setOnClickListener(this);
			// Replaces any earlier tag with the item index, which onClick reads back.
			view.setTag(i);
			layout.addView(view, params);
		}
		
		return layout;
	}

	@Override
	public void onClick(View view) {
		
		int position = (Integer) view.getTag();
		
		// Passes the item index as both the position and the id.
		listView.performItemClick(view, position, position);
	}
	
	public View createItemView(int position, View convertView, 
                                          ViewGroup parent) {
		Profile profile = getItem(position);
		
		LookAtMeItem item;
		
		if(convertView instanceof LookAtMeItem){
			item = (LookAtMeItem) convertView;
		} else {
			item = (LookAtMeItem) inflater.inflate(R.layout.look_at_me_item, parent, false);
			item.init();
		}
		item.bind(profile, position);
		
		// In the 1-2-3 mode, item 0 fills the width, items 1 and 2 take half, and later items take
		// a third.
		int percentWeight = 0;
		
		if(threeAcross){
			percentWeight = 33;
		} else {
			if(position == 0){
				percentWeight = 100;
			} else if(position < 3){
				percentWeight = 50;
			} else {
				percentWeight = 33;
			}
		}
		
		int screenWidth = parent.getResources().getDisplayMetrics().widthPixels;
		ImageView iv = item.getAvatarView();
		
		ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
		// Uses whole-number math: a 1080 px screen at 33 gives 35640/100 = 356 px, with the same
		// value for height to make a square avatar.
		layoutParams.width = percentWeight * screenWidth / 100;
		layoutParams.height = percentWeight * screenWidth / 100;
		iv.setLayoutParams(layoutParams);
		
		return item;
	}
	
	

}
