/*
 * Grid adapter that builds Image cells from PhotoGridItem views. A newly inflated cell is set up
 * once with init, the contact and the edit listener; every cell, new or reused, is then bound to
 * its image and position.
 */
package com.talbevan.meet4u;

import android.view.View;
import android.view.ViewGroup;

import com.talbevan.list.GridAdapter;
import com.talbevan.list.PagedAdapterLoader;
import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.Profile;

public class PhotoGridAdapter extends GridAdapter<Image> {

	private final Profile contact;
	private View.OnClickListener editClickListener;

	public PhotoGridAdapter(PagedAdapterLoader<Image> loader, Profile contact) {
		super(loader, 3, true);
		this.contact = contact;
	}

	@Override
	public View getCellView(int position, View view, ViewGroup parent, int itemType) {
		Image image = getItem(position);

		PhotoGridItem itemView = (PhotoGridItem) view;
		if (itemView == null) {
			itemView = (PhotoGridItem) inflater.inflate(R.layout.photo_grid_item, parent, false);
			itemView.init();
			itemView.setContact(contact);
			// The listener is only attached when a cell is inflated, so setOnEditClickListener
			// must come before cells are created; reused cells keep the listener they got then.
			if (editClickListener != null) {
				itemView.setOnEditClickListener(editClickListener);
			}
		}

		itemView.bind(image, position);

		return itemView;
	}

	/**
	 * Number of photos; getCount() counts rows.
	 */
	public int getItemCount() {
		// Counts photos, unlike getCount(), which counts rows.
		return items.size();
	}

	public void setOnEditClickListener(View.OnClickListener onEditClickListener) {
		editClickListener = onEditClickListener;
	}

}
