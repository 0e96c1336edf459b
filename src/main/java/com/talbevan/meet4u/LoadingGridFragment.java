/*
 * Grid variant of the loading list. It keeps the column count and separator flag for its own
 * adapter, and it turns clicks on row children into list item clicks. setup stores both values
 * before calling the base setup, because that setup calls createAdapter, which reads them.
 */
package com.talbevan.meet4u;

import android.view.View;

import java.util.List;

public class LoadingGridFragment<I> extends SeparatorLoadingListFragment implements View.OnClickListener {

    private int columnCount;
    private boolean showSeparators;

    @Override
    protected int layoutId() {
        return R.layout.grid_fragment;
    }

    @Override
    protected LoadingFragmentAdapter createAdapter(final List items, final int layoutId) {
        return new LoadingGridAdapter<>(this, items, layoutId, columnCount, showSeparators);
    }

    public void setup(final LoadMoreListener<I> loadMoreListener, final List<I> items, final int layoutId,
                      final int emptyLayoutId, final int columnCount, final boolean showSeparators) {
        this.columnCount = columnCount;
        this.showSeparators = showSeparators;
        setup(loadMoreListener, items, layoutId, emptyLayoutId);
    }

    @Override
    public void onClick(final View v) {
        final int position = (Integer) v.getTag(R.id.position_tag);
        // The position tag set by the row's bind is used as both position and id, so item click
        // listeners get the same item as for a normal row click.
        listView.performItemClick(v, position, position);
    }
}
