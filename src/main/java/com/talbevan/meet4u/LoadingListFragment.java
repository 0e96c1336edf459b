/*
 * Shows a list that is filled page by page, switching between a progress view, an empty view and
 * the list. onCreateView finds these three views. setup then adds a footer row, creates the
 * adapter through createAdapter, and asks its listener for the first page with a count of 0. Each
 * page comes back through setItems, which adds it to the adapter and removes the footer once the
 * loaded count equals the server total. Subclasses change the layout and the adapter by overriding
 * layoutId and createAdapter.
 */
package com.talbevan.meet4u;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talbevan.util.ViewFinder;

import java.util.List;

public class LoadingListFragment<I> extends Fragment {

    protected ListView listView;
    private View progressView;
    private View emptyView;
    protected LoadingFragmentAdapter adapter;
    private View footerView;
    protected LoadMoreListener<I> loadMoreListener;
    private boolean loaded;

    /**
     * The progress and empty views are optional in the layout, but the list view must exist.
     */
    private void setVisibilities(final int progress, final int empty, final int list) {
        if (progressView != null) {
            progressView.setVisibility(progress);
        }
        if (emptyView != null) {
            emptyView.setVisibility(empty);
        }
        listView.setVisibility(list);
    }

    public int firstVisiblePosition() {
        return listView.getFirstVisiblePosition();
    }

    public void refresh() {
        // Needs setup to have created the adapter.
        adapter.notifyDataSetChanged();
    }

    public void reload() {
        // The adapter is detached and attached again after reset, so the list rebuilds its rows
        // from scratch.
        setVisibilities(View.VISIBLE, View.GONE, View.GONE);
        if (adapter != null) {
            adapter.reset();
            listView.setAdapter(null);
            listView.setAdapter(adapter);
        }
    }

    protected int layoutId() {
        return R.layout.list_fragment;
    }

    protected LoadingFragmentAdapter createAdapter(final List items, final int layoutId) {
        return new LoadingFragmentAdapter<>(this, items, layoutId);
    }

    public void setCount(final int count) {
        if (count > 0) {
            setVisibilities(View.GONE, View.GONE, View.VISIBLE);
            // All items are loaded: the loading footer is no longer needed
            if (footerView != null && count == adapter.getLoadedCount()) {
                listView.removeFooterView(footerView);
                adapter.notifyDataSetChanged();
            }
        } else {
            setVisibilities(View.GONE, View.VISIBLE, View.GONE);
        }
        if (adapter != null) {
            adapter.setTotalCount(count);
            adapter.notifyDataSetChanged();
        }
    }

    public void setItems(final int count, final List<I> items) {
        // A total of 0 only shows the empty view; items is not read, so null is accepted there.
        if (count > 0) {
            setVisibilities(View.GONE, View.GONE, View.VISIBLE);
            adapter.addPage(count, items);
            if (footerView != null && count == adapter.getLoadedCount()) {
                listView.removeFooterView(footerView);
                adapter.notifyDataSetChanged();
            }
        } else {
            setVisibilities(View.GONE, View.VISIBLE, View.GONE);
        }
    }

    public void setItemClickListener(final AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void setup(final LoadMoreListener<I> loadMoreListener, final List<I> items, final int layoutId,
                      final int emptyLayoutId) {
        // loaded only reports that setup has run, not that any page has arrived.
        loaded = true;
        setVisibilities(View.VISIBLE, View.GONE, View.GONE);

        // The footer is inflated from emptyLayoutId with the list as parent for layout params, but
        // it is not attached to the list here.
        footerView = getActivity().getLayoutInflater().inflate(emptyLayoutId, listView, false);
        if (footerView != null) {
            footerView.setOnClickListener(null);
            footerView.setVisibility(View.VISIBLE);
            // Older ListView versions require footer views to be added before setAdapter, so this
            // order must be kept.
            listView.addFooterView(footerView);
        }

        adapter = createAdapter(items, layoutId);
        listView.setAdapter(adapter);
        this.loadMoreListener = loadMoreListener;
        // The listener is called synchronously here, so everything its onLoadMore uses must be
        // ready before setup is called.
        loadMoreListener.onLoadMore(this, 0);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(layoutId(), container, false);

        progressView = ViewFinder.find(rootView, android.R.id.progress);
        emptyView = ViewFinder.find(rootView, android.R.id.empty);
        listView = (ListView) ViewFinder.find(rootView, android.R.id.list);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the load and click listeners drops this fragment's references to the activity
        // that set them.
        loadMoreListener = null;
        setItemClickListener(null);
        if (adapter != null) {
            adapter.notifyDataSetInvalidated();
        }
        if (progressView != null) {
            UiUtils.recycleView(progressView);
        }
        if (footerView != null) {
            UiUtils.recycleView(footerView);
        }
        UiUtils.recycleView(emptyView);
    }

    public int getCount() {
        // Like refresh, this needs setup to have created the adapter.
        return adapter.getCount();
    }

    public void selectPosition(final int position) {
        listView.setSelection(position);
    }

    public boolean isLoaded() {
        return loaded;
    }
}
