/*
 * Receives a request to load more items for the given fragment, starting at offset.
 */
package com.talbevan.meet4u;

public interface LoadMoreListener<I> {

    void onLoadMore(LoadingListFragment<I> loader, int offset);

}
