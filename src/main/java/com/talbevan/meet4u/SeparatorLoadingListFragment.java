/*
 * A loading list whose adapter is a SeparatorListAdapter, so addSeparator can set separator text
 * at a list position.
 */
package com.talbevan.meet4u;

import java.util.List;

public class SeparatorLoadingListFragment<I> extends LoadingListFragment<I> {
	@Override
	protected LoadingFragmentAdapter createAdapter(List list,
			int itemLayout) {
		return new SeparatorListAdapter<I>(this, list, itemLayout);
	}

	public void addSeparator(int position, String separator) {
		((SeparatorListAdapter<?>) adapter).setSeparatorText(position,
				separator);
	}
}
