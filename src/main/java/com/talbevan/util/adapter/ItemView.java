/*
 * Row contract for ItemAdapter: init once after inflation, bind on each display.
 */
package com.talbevan.util.adapter;

public interface ItemView<T> {
	public void init();
	public void bind(T item, int position);
}
