/*
 * Lays out a flat item list as grid rows of columns cells each. Every row is a horizontal
 * LinearLayout of equally weighted cells, and separator rows come from SeparatorListAdapter. When
 * a section starts part-way through a row, setSeparatorText records the empty cells in gaps and
 * adds them to offset, so the section begins on a new row. getCount and getView use offset and
 * gaps to turn row indexes back into item indexes, and reset clears both.
 */
package com.talbevan.meet4u;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talbevan.util.adapter.ItemView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadingGridAdapter<I> extends SeparatorListAdapter {

    /**
     * Maps a row index to the number of empty cells at the end of that row, which are left blank
     * before the next section begins.
     */
    private final Map<Integer, Integer> gaps = new HashMap<Integer, Integer>();
    protected final int columns;
    protected final LinearLayout.LayoutParams cellParams;
    final LoadingGridFragment fragment;
    private final boolean useMeasuredLayout;
    /**
     * Total empty cells added by all gaps, counted as extra items when the rows are counted.
     */
    private int offset;

    public LoadingGridAdapter(LoadingGridFragment fragment, List list, int layoutResId, int columns,
                              boolean useMeasuredLayout) {
        super(fragment, list, layoutResId);
        this.fragment = fragment;
        this.columns = columns;
        cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A weight of 1/columns against the row's weight sum of 1 gives each cell an equal share,
        // for example 0.25 with 4 columns.
        cellParams.weight = 1f / columns;
        cellParams.gravity = Gravity.CENTER_VERTICAL;
        this.useMeasuredLayout = useMeasuredLayout;
    }

    /**
     * Adds up the gaps of every row before row. The map is not sorted, so every entry is checked.
     */
    private int gapsBefore(int row) {
        int gaps = 0;
        for (Map.Entry<Integer, Integer> entry: this.gaps.entrySet()) {
            if (entry.getKey() < row) {
                gaps += entry.getValue();
            }
        }
        return gaps;
    }

    @Override
    public int getCount() {
        // Rounds up the division of items plus empty cells by columns. For example, 10 items with
        // offset 2 and 4 columns gives (10+2+3)/4 = 3 rows.
        return (super.getCount() + offset + columns - 1) / columns;
    }

    @Override
    public View getView(int rowIndex, View row, ViewGroup parent) {
        if (row == null) {
            row = createRow(parent, rowIndex);
            // The tag stores this row's cell views, so the next bind can pass them back as
            // convertViews.
            row.setTag(new View[columns]);
        }
        LinearLayout dst;
        // view type 1 is a separator row
        if (getItemViewType(rowIndex) == 1) {
            dst = (LinearLayout) bindSeparatorHeader(rowIndex, row);
        } else {
            dst = (LinearLayout) row;
        }
        dst.removeAllViews();
        View[] rowData = (View[]) row.getTag();
        // The row's first item is its first grid slot minus the empty cells in earlier rows. For
        // example, with 3 columns and a gap of 2 in row 0, row 1 starts at item 3-2 = 1.
        int index = columns * rowIndex - gapsBefore(rowIndex);
        Integer gap = gaps.get(rowIndex);
        // A row with a gap holds columns minus gap items, and the last row stops at the item
        // count.
        int count = gap == null ? columns : columns - gap;
        count = Math.min(index + count, super.getCount());
        for (int i = 0; index < count; i++, index++) {
            View item = getCellView(index, rowData[i], dst, columns * rowIndex + i);
            rowData[i] = item;
            item.setOnClickListener(fragment);
            // Stores the item index, not the grid slot, under position_tag, so the fragment acting
            // as click listener can read which item was tapped.
            item.setTag(R.id.position_tag, index);
            dst.addView(item, cellParams);
        }
        return row;
    }

    /**
     * The inflated layout must implement ItemView. init runs only when the layout is inflated,
     * while bind runs on every call, so a reused cell always shows the new item. realPosition is
     * not read here.
     */
    public View getCellView(int position, View convertView, ViewGroup parent, int realPosition) {
        I item = (I) getItem(position);
        ItemView<I> itemView = (ItemView<I>) convertView;
        if (itemView == null) {
            itemView = (ItemView<I>) inflater.inflate(layoutRes, parent, false);
            itemView.init();
        }
        itemView.bind(item, position);
        return (View) itemView;
    }

    protected View createRow(ViewGroup parent, int rowIndex) {
        LinearLayout row;
        if (useMeasuredLayout) {
            // Both row kinds are built with the application context. A CachedMeasureLayout skips
            // repeated measure passes when the specs are the same.
            row = new CachedMeasureLayout(parent.getContext().getApplicationContext());
        } else {
            row = new LinearLayout(parent.getContext().getApplicationContext());
        }
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setWeightSum(1f);
        row.setOnClickListener(null);
        // The row goes through wrapWithSeparator. For view type 1, getView gets the inner
        // LinearLayout back through bindSeparatorHeader.
        return wrapWithSeparator(rowIndex, row, parent);
    }

    @Override
    public void reset() {
        super.reset();
        gaps.clear();
        offset = 0;
    }

    @Override
    public void setSeparatorText(int row, String title) {
        // row is the item index where the section starts. For example, with 3 columns, offset 0
        // and row 4, sectionRow is (0+4+2)/3 = 2. mod is 4%3 = 1, which becomes 2 empty cells put
        // on row 1, and offset becomes 2, so row 2 starts at item 6-2 = 4.
        int sectionRow = (offset + row + columns - 1) / columns;
        int mod = (offset + row) % columns;
        if (mod != 0) {
            mod = columns - mod;
            int prevRow = sectionRow - 1;
            gaps.put(prevRow, mod);
            offset += mod;
        }
        super.setSeparatorText(sectionRow, title);
    }
}
