/*
 * Binds each item into a view inflated from one layout whose root implements ItemView. A new view
 * gets init once, and every view gets bind with its item and position; getItem runs first, so
 * binding can trigger the next page load.
 */
package com.talbevan.list;

import android.view.View;
import android.view.ViewGroup;

import com.talbevan.util.adapter.ItemView;

public class InflatingListAdapter<I> extends LoadingListAdapter<I> {

	private final int layoutRes;

	public InflatingListAdapter(LoadingAdapterLoader<I> adapterLoader, final int layoutRes) {
		super(adapterLoader);
		this.layoutRes = layoutRes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final I item = getItem(position);
		ItemView v = (ItemView) convertView;
		if (v == null) {
			v = (ItemView) inflater.inflate(layoutRes, parent, false);
			v.init();
		}
		v.bind(item, position);
		return (View) v;
	}
}
