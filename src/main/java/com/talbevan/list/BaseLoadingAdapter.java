/*
 * Base for ListView adapters that fetch items page by page through a PagedAdapterLoader. setup
 * must run first: it stores the shared item list, inflates the loading and empty views, attaches
 * the adapter behind a loading footer and requests offset 0. The loader answers through
 * onPageLoaded, which drops the footer, appends the page and stores the reported total in
 * loadedCount. getItem asks for the next page when the last held row is read and the total is
 * larger than the held count, and awaitingLoad stops a second request while one is pending.
 * Positions with text in labels get a separator header.
 */
package com.talbevan.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.util.ViewFinder;
import com.talbevan.meet4u.R;
import com.talbevan.meet4u.UiUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseLoadingAdapter<I> extends BaseAdapter {

	protected boolean awaitingLoad;
	protected int loadedCount;

	protected LayoutInflater inflater;
	protected List<I> items;

	protected final Map<Integer, String> labels = new HashMap<Integer, String>();
	protected View emptyView;
	protected View loadingView;

	protected ListView listView;

	protected PagedAdapterLoader<I> loader;

	public BaseLoadingAdapter(PagedAdapterLoader<I> loader) {
		this.loader = loader;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public I getItem(int position) {
		int c = items.size();
		// Example: with loadedCount 50 and 20 items held, reading position 19 while no load is
		// pending adds the loading footer and requests offset 20.
		if (loadedCount > c && position == c - 1 && !awaitingLoad) {
			listView.addFooterView(loadingView);
			requestPage(c);
		}
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Positions with an entry in labels get view type 1 and all others 0, which matches the
		// two types reported by getViewTypeCount.
		return labels.get(position) == null ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Expects the group built by withSeparator: child 0 is the inflated separator, whose root must
	 * be a TextView to take the label, and child 1 is the wrapped content that is returned.
	 */
	protected final View bindHeader(final int position, View view) {
		ViewGroup group = (ViewGroup) view;
		TextView t = (TextView) group.getChildAt(0);
		t.setText(labels.get(position));
		return group.getChildAt(1);
	}

	protected final View withSeparator(final int position, View view, ViewGroup parent) {
		if (getItemViewType(position) == 1) {
			// add separator
			RelativeLayout group = new RelativeLayout(parent.getContext().getApplicationContext());
			group.setAddStatesFromChildren(false);
			View separator = inflater.inflate(R.layout.separator, group, false);
			separator.setDuplicateParentStateEnabled(false);
			separator.setOnClickListener(null);
			group.addView(separator);
			RelativeLayout.LayoutParams separatorPars = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			separatorPars.addRule(RelativeLayout.BELOW, R.id.separator);
			group.addView(view, separatorPars);
			view = group;
		}
		return view;
	}

	public void release() {
		loader = null;
		setOnItemClickListener(null);
		notifyDataSetInvalidated();

		UiUtils.recycleView(loadingView);
		UiUtils.recycleView(emptyView);
	}

	protected void createEmptyView(final int emptyMessage) {
		emptyView = inflater.inflate(R.layout.list_empty, null);
		TextView t = (TextView) ViewFinder.find(emptyView, R.id.text);
		if (t != null) {
			if (emptyMessage == 0) {
				t.setVisibility(View.GONE);
			} else {
				t.setText(emptyMessage);
			}
		}
		emptyView.setOnClickListener(null);
	}

	/**
	 * An empty page sets the total to the held count, so getItem stops asking for more pages. If
	 * that count is 0, the empty view is added as a footer instead; for example, no items and an
	 * empty first page show only the empty view.
	 */
	public void onPageLoaded(int loadedCount, List<I> list) {
		listView.removeFooterView(loadingView);
		if (list.size() == 0) {
			loadedCount = items.size();
		}
		if (loadedCount > 0) {
			this.loadedCount = loadedCount;
			items.addAll(list);
			notifyDataSetChanged();
		} else {
			listView.addFooterView(emptyView);
		}
		awaitingLoad = false;
	}

	public void setup(View list, View header, int emptyMessage, List<I> itemList) {
		items = itemList;

		LayoutInflater from = (LayoutInflater) list.getContext().getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater = from;
		loadingView = from.inflate(R.layout.loading, null);
		loadingView.setOnClickListener(null);

		createEmptyView(emptyMessage);

		listView = (ListView) ViewFinder.find(list, R.id.list);
		if (listView == null && list instanceof ListView) {
			listView = (ListView) list;
		}
		if (header != null) {
			listView.addHeaderView(header);
		}
		listView.addFooterView(loadingView);
		listView.setAdapter(this);

		requestPage(0);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	protected void requestPage(int offset) {
		loader.load(this, offset);
		awaitingLoad = true;
	}

	public void clear() {
		items.clear();
		loadedCount = 0;
		notifyDataSetChanged();
	}
}
