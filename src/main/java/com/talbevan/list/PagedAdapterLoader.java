/*
 * BaseLoadingAdapter calls this to load the page starting at offset.
 */
package com.talbevan.list;

public interface PagedAdapterLoader<I> {

	void load(BaseLoadingAdapter<I> adapter, int offset);

}
