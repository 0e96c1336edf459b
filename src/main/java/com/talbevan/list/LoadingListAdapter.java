/*
 * Paged list adapter that leaves its view states to a LoadingListLayout, which shows either
 * progress, the empty view or the list. setup binds the layout, item list and inflater, adds the
 * header and loading row, shows progress and requests offset 0. The loader replies through an
 * onPageLoaded overload, which updates loadedCount and calls layout.onDataLoaded. When the list
 * stacks from the bottom, positions are reversed and the next page is requested when the top row
 * is read; otherwise it is requested when the last row is read.
 */
package com.talbevan.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talbevan.util.ViewFinder;
import com.talbevan.meet4u.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class LoadingListAdapter<I> extends BaseAdapter {

	protected boolean loadingMore;
	protected int loadedCount;

	protected LayoutInflater inflater;
	protected List<I> items;

	protected final Map<Integer, String> labels = new HashMap<Integer, String>();
	protected LoadingListLayout layout;

	protected LoadingAdapterLoader<I> loader;

	public LoadingListAdapter(LoadingAdapterLoader<I> adapterLoader) {
		loader = adapterLoader;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public I getItem(int position) {
		final I result;
		final int itemsSize = items.size();
		if (layout.isStackFromBottom()) {
			if (loadedCount > itemsSize && position == 0 && !loadingMore) {
				requestPage(itemsSize);
			}
			// Reversed order: with 5 items, position 0 returns items.get(4), the last item held.
			result = items.get(items.size() - position - 1);
		} else {
			if (loadedCount > itemsSize && position == itemsSize - 1 && !loadingMore) {
				requestPage(itemsSize);
			}
			result = items.get(position);
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return labels.get(position) == null ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public ListView getListView() {
		return layout.getListView();
	}

	/**
	 * This overload does not add items itself and passes the held count and the new total to the
	 * layout, which removes the loading row when the two are equal.
	 */
	public void onPageLoaded(final int count) {
		if (count > 0) {
			loadedCount = count;
			notifyDataSetChanged();
		}
		layout.onDataLoaded(items.size(), count);
		loadingMore = false;
	}

	public void insertItem(int position, final I item) {
		items.add(position, item);
		loadedCount++;
		notifyDataSetChanged();
	}

	public void onPageLoaded(int loadedCount, List<I> list) {
		if (list.size() == 0) {
			loadedCount = items.size();
		}
		// In a bottom-stacked list the new items appear above the visible rows, so the saved
		// position is moved down by their count to keep the same row in view.
		layout.saveScrollPosition(list.size());
		if (loadedCount > 0) {
			this.loadedCount = loadedCount;
			items.addAll(list);
			notifyDataSetChanged();
		}
		layout.onDataLoaded(items.size(), this.loadedCount);
		loadingMore = false;
	}

	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		layout.setOnItemClickListener(listener);
	}

	public void setup(LoadingListLayout layout, final View header, List<I> itemList) {
		this.layout = layout;
		items = itemList;
		final LayoutInflater inflater = (LayoutInflater) layout.getContext()
				.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.inflater = inflater;
		if (header != null) {
			layout.addHeader(header);
		}

		layout.setLoadingLayout(inflater, R.layout.loading);

		layout.setAdapter(this);
		layout.showProgress();

		requestPage(0);
	}

	public void setEmptyMessage(String emptyMessage) {
		View emptyView = layout.getEmptyView();
		if (emptyView != null) {
			TextView txt;
			if (emptyView instanceof TextView) {
				txt = (TextView) emptyView;
			} else {
				txt = (TextView) ViewFinder.find(emptyView, R.id.text);
			}
			if (txt != null) {
				// A null message hides the text view instead of setting it.
				if (emptyMessage == null) {
					txt.setVisibility(View.GONE);
				} else {
					txt.setText(emptyMessage);
				}
			}
			emptyView.setOnClickListener(null);
		}
	}

	public void removeItem(int position) {
		items.remove(position);
		loadedCount--;
		notifyDataSetChanged();
	}

	public void clear() {
		loader = null;
		setOnItemClickListener(null);
		notifyDataSetInvalidated();
		layout.releaseViews();
	}

	protected void requestPage(final int offset) {
		loader.load(this, offset);
		loadingMore = true;
	}
}
