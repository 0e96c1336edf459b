/*
 * Adapts a list of items to row views and adds a titled separator above each position registered
 * through setSeparatorText. Separator positions use view type 1 and are built as a RelativeLayout
 * that holds the separator with the item view placed below it. Other positions use type 0 and the
 * bare item view. getView reuses the recycled view, fills in the title when one is needed and
 * binds the item to its ItemView.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.util.adapter.ItemView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeparatorListAdapter<I> extends LoadingFragmentAdapter<I> {

	
	final SeparatorLoadingListFragment fragment;
	public SeparatorListAdapter(SeparatorLoadingListFragment fragment, List<I> items, int viewResourceId) {
		super(fragment, items, viewResourceId);
		this.fragment = fragment;
	}

	/**
	 * Separator titles keyed by adapter position. A position with no entry, or with a null title,
	 * counts as a plain item.
	 */
	protected final Map<Integer, String> separators = new HashMap<Integer, String>();

	@Override
	public int getItemViewType(int position) {
		return (separators.get(position) == null) ? 0 : 1;
	}
	
	@Override
	public int getViewTypeCount() {
		// Two types let the list recycle wrapped views only for separator positions and bare views
		// only for plain ones, so the casts in getView match.
		return 2;
	}

	private View createView(int position, ViewGroup parent) {
		View view = inflater.inflate(layoutRes, parent, false);
		((ItemView<?>)view).init();
		return wrapWithSeparator(position, view, parent);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		I item = getItem(position);
		View view = convertView;
		if(view == null) {
			view = createView(position, parent);
		}
		final ItemView<I> itemView;
		if(getItemViewType(position) == 1) {
			// For type 1 the wrapper is not the ItemView; its second child is, so the item is
			// bound to that child.
			View child = bindSeparatorHeader(position, view);
			itemView = (ItemView<I>) child;
		} else {
			itemView = (ItemView<I>) view;
		}		
		itemView.bind(item, position);
		return view;
	}
	
	protected final View bindSeparatorHeader(int position, View separatorView) {
		final ViewGroup view = (ViewGroup) separatorView;
		// Child 0 is the separator added first in wrapWithSeparator, and it is cast to TextView to
		// show the title.
		TextView current = (TextView)view.getChildAt(0);
		String holder = separators.get(position);
		current.setText(holder);
		return view.getChildAt(1);
	}
	
	protected final View wrapWithSeparator(int position, View view, ViewGroup parent) {
		int viewType = getItemViewType(position);
		if(viewType == 1) {
			final View decorated;
			Context context = parent.getContext();
			context = context.getApplicationContext();
			RelativeLayout linearLayout = new RelativeLayout(context);
			linearLayout.setAddStatesFromChildren(false);
			decorated = inflater.inflate(R.layout.separator, linearLayout, false);
			decorated.setDuplicateParentStateEnabled(false);
			decorated.setOnClickListener(null);
			linearLayout.addView(decorated);			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Puts the item view below the view whose id is separator, so the title sits on top.
			layoutParams.addRule(RelativeLayout.BELOW, R.id.separator);
			linearLayout.addView(view, layoutParams);
			view = linearLayout;		
		}
		return view;
	}
	
	@Override
	public void reset() {
		// Titles are keyed by position, so they have to be cleared whenever the item list is
		// reset.
		separators.clear();			
		super.reset();
	}

	public void setSeparatorText(int position, String separator) {
		separators.put(position, separator);		
	}
	
}
