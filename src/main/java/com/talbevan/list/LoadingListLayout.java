/*
 * FrameLayout that finds its progress, empty and list children by the platform ids
 * android.R.id.progress, empty and list, and switches which one is visible. The loading row is a
 * list header when the list stacks from the bottom and a footer otherwise. onDataLoaded removes
 * that row once the held count equals the total, and it shows the empty view when the total is
 * zero. In bottom-stacked lists, saveScrollPosition and onDataLoaded work together to keep the
 * viewed row in place when older items are added above it.
 */
package com.talbevan.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talbevan.util.ViewFinder;
import com.talbevan.meet4u.UiUtils;

public class LoadingListLayout extends FrameLayout {

	private int savedPosition;
	private int savedOffset;

	private View loadingView;
	private View emptyView;
	private View progressView;

	protected ListView listView;

	public LoadingListLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LoadingListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadingListLayout(Context context) {
		super(context);
		init();
	}

	private void init() {

	}

	/**
	 * The progress and empty views are optional and are skipped when absent, but listView must
	 * have been found.
	 */
	private void setVisibilities(int showProgress, int showEmpty, int showList) {
		if (progressView != null) {
			progressView.setVisibility(showProgress);
		}
		if (emptyView != null) {
			emptyView.setVisibility(showEmpty);
		}
		listView.setVisibility(showList);
	}

	public boolean isStackFromBottom() {
		return listView.isStackFromBottom();
	}

	public View getEmptyView() {
		return emptyView;
	}

	public ListView getListView() {
		return listView;
	}

	public int getScrollPosition() {
		return listView.getFirstVisiblePosition();
	}

	/**
	 * onFinishInflate calls this after inflation from XML, and every method that uses listView
	 * depends on it having run.
	 */
	public void findViews() {
		progressView = ViewFinder.find(this, android.R.id.progress);
		emptyView = ViewFinder.find(this, android.R.id.empty);
		listView = (ListView) ViewFinder.find(LoadingListLayout.this, android.R.id.list);
	}

	public void saveScrollPosition(int offset) {
		if (listView.isStackFromBottom()) {
			savedPosition = listView.getFirstVisiblePosition() + offset;
			View view = listView.getChildAt(0);
			// The pixel offset of the first child's top below the padding; onDataLoaded restores
			// it with setSelectionFromTop.
			savedOffset = view != null ? view.getTop() - listView.getPaddingTop() : 0;
		}
	}

	public void onDataLoaded(int loadedCount, int requestedCount) {
		if (requestedCount > 0) {
			setVisibilities(View.GONE, View.GONE, View.VISIBLE);
			// Example: 40 items held of a total of 40 removes the loading row, while 20 of 40
			// keeps it for the next page.
			if (loadingView != null && loadedCount == requestedCount) {
				if (listView.isStackFromBottom()) {
					listView.removeHeaderView(loadingView);
				} else {
					listView.removeFooterView(loadingView);
				}
			}

			if (listView.isStackFromBottom()) {
				listView.setSelectionFromTop(savedPosition, savedOffset);
			}
		} else {
			setVisibilities(View.GONE, View.VISIBLE, View.GONE);
		}
	}

	public void setLoadingLayout(LayoutInflater inflater, final int loadingLayoutId) {
		setVisibilities(View.VISIBLE, View.GONE, View.GONE);
		// The list is given as parent only for layout parameters; the view is not attached here
		// but is added below as a header or footer.
		loadingView = inflater.inflate(loadingLayoutId, listView, false);
		if (loadingView != null) {
			loadingView.setOnClickListener(null);
			loadingView.setVisibility(View.VISIBLE);
			if (listView.isStackFromBottom()) {
				listView.addHeaderView(loadingView);
			} else {
				listView.addFooterView(loadingView);
			}
		}
	}

	public void addHeader(View header) {
		listView.addHeaderView(header);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findViews();
	}

	public void releaseViews() {
		setOnItemClickListener(null);
		if (progressView != null) {
			UiUtils.recycleView(progressView);
		}
		if (loadingView != null) {
			UiUtils.recycleView(loadingView);
		}
		UiUtils.recycleView(emptyView);
	}

	public void setAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	public void setScrollPosition(int position) {
		listView.setSelection(position);
	}

	public void showProgress() {
		setVisibilities(View.VISIBLE, View.GONE, View.GONE);
	}
}
