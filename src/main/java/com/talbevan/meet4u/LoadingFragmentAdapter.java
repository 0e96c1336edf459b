/*
 * Pages items into a list fragment. getItem asks the fragment's loadMoreListener for the next page
 * when the last loaded row is read, and addPage appends what arrives and updates the total. reset
 * and setTotalCount both re-arm the request.
 */
package com.talbevan.meet4u;

import com.talbevan.util.adapter.ItemAdapter;

import java.util.List;

public class LoadingFragmentAdapter<I> extends ItemAdapter<I> {

    final LoadingListFragment fragment;
    protected int totalCount;
    protected boolean loadRequested;

    public LoadingFragmentAdapter(LoadingListFragment fragment, List list, int layoutResId) {
        // The fragment must be attached, since its activity supplies the inflater.
        super(list, fragment.getActivity().getLayoutInflater(), layoutResId);
        this.fragment = fragment;
    }

    @Override
    public I getItem(int position) {
        final int size = items.size();
        if (totalCount > size) {
            // Reaching the last loaded item while more exist asks for the next page once.
            // loadRequested blocks repeats until a page, a new total or reset. With 20 of 50
            // loaded it asks from offset 20.
            if (position == size - 1 && !loadRequested) {
                loadRequested = true;
                fragment.loadMoreListener.onLoadMore(fragment, size);
            }
        }
        return items.get(position);
    }

    /**
     * Loaded items stay in the list; only the total and the request flag change.
     */
    public void reset() {
        // With totalCount 0, no further page is requested until a total is set.
        totalCount = 0;
        notifyDataSetInvalidated();
        loadRequested = false;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
        loadRequested = false;
    }

    public void addPage(int totalCount, List<I> items) {
        this.totalCount = totalCount;
        // Appends without checking for duplicates, so a page delivered twice adds its rows twice.
        this.items.addAll(items);
        notifyDataSetChanged();
        loadRequested = false;
    }

    public int getLoadedCount() {
        return items.size();
    }
}
