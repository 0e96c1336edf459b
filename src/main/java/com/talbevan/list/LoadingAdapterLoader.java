/*
 * LoadingListAdapter calls this to load the page starting at offset.
 */
package com.talbevan.list;

public interface LoadingAdapterLoader<I> {

	void load(final LoadingListAdapter<I> adapter, int offset);

}
