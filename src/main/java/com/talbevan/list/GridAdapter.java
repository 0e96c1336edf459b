/*
 * Shows the paged items as a grid by making each ListView row a horizontal LinearLayout of up to
 * columns cells. getCount turns the item count into a row count, and getView maps a row to a range
 * of item indices, asks the subclass for each cell through getCellView and tags each cell with its
 * item index. onClick reads that tag back and forwards the tap to the list as an item click.
 * Entries in rowSpans cut the cells used by a row and move the start index of every later row
 * back.
 */
package com.talbevan.list;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talbevan.util.ViewFinder;
import com.talbevan.meet4u.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GridAdapter<I> extends BaseLoadingAdapter<I> implements View.OnClickListener {

	protected final int columns;
	protected final LinearLayout.LayoutParams cellParams;

	private final Map<Integer, Integer> rowSpans = new HashMap<Integer, Integer>();
	private final boolean useMeasureCache;

	private int extraCount;

	public GridAdapter(PagedAdapterLoader<I> loader, int columns, boolean useMeasureCache) {
		super(loader);
		this.columns = columns;
		cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Width 0 with weight 1/columns, against the row's weightSum of 1, splits the row equally
		// between the columns.
		cellParams.weight = 1.0f / columns;
		cellParams.gravity = Gravity.CENTER_VERTICAL;
		this.useMeasureCache = useMeasureCache;
	}

	private int spanBefore(int row) {
		int result = 0;
		for (Map.Entry<Integer, Integer> r : rowSpans.entrySet()) {
			if (r.getKey() < row) {
				result += r.getValue();
			}
		}
		return result;
	}

	@Override
	public int getCount() {
		// Ceiling division of items by columns: 10 items in 3 columns give (10 + 0 + 2) / 3 = 4
		// rows.
		return (super.getCount() + extraCount + columns - 1) / columns;
	}

	@Override
	public View getView(final int row, View convertView, ViewGroup parent) {
		View result;
		if (convertView == null) {
			result = createRow(parent, row);
			// The tag keeps the last cell view for each column, and it is passed back to
			// getCellView as convertView when the row is bound again.
			result.setTag(new View[columns]);
		} else {
			result = convertView;
		}

		LinearLayout r;
		if (getItemViewType(row) == 1) {
			r = (LinearLayout) bindHeader(row, result);
		} else {
			r = (LinearLayout) result;
		}
		r.removeAllViews();
		final View[] views = (View[]) result.getTag();

		// Example: with 3 columns and a span of 1 recorded for row 0, row 2 starts at 6 - 1 = 5
		// and shows items 5 to 7, capped at the item count.
		int i1 = row * columns - spanBefore(row);
		Integer span = rowSpans.get(row);
		final int spanColumns = span != null ? columns - span : columns;
		int i2 = Math.min(i1 + spanColumns, super.getCount());
		int columnNum = 0;
		while (i1 < i2) {
			final View c = getCellView(i1, views[columnNum], r, row * columns + columnNum);
			views[columnNum] = c;
			c.setOnClickListener(this);
			c.setTag(R.id.position_tag, i1);
			r.addView(c, cellParams);
			i1++;
			columnNum++;
		}

		return result;
	}

	public abstract View getCellView(int position, View convertView, ViewGroup parent,
			int visualRow);

	protected View createRow(final ViewGroup parent, final int position) {
		LinearLayout row;
		if (useMeasureCache) {
			row = new MeasureCacheLayout(parent.getContext().getApplicationContext());
		} else {
			row = new LinearLayout(parent.getContext().getApplicationContext());
		}
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setWeightSum(1.0f);
		row.setOnClickListener(null);
		return withSeparator(position, row, parent);
	}

	@Override
	public void setup(View list, View header, int emptyMessage, List<I> itemList) {
		items = itemList;

		LayoutInflater from = (LayoutInflater) list.getContext().getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater = from;
		loadingView = from.inflate(R.layout.loading, null);
		loadingView.setOnClickListener(null);
		createEmptyView(emptyMessage);

		listView = (ListView) ViewFinder.find(list, R.id.grid);
		// The header holds no grid item, so it is added as not selectable and a tap on it is no
		// item click.
		if (header != null) {
			listView.addHeaderView(header, null, false);
		}
		listView.addFooterView(loadingView);
		listView.setAdapter(this);

		requestPage(0);
	}

	@Override
	public void onClick(View v) {
		// The tag holds the item index set in getView, and it is passed as both the position and
		// the id of the click.
		final int position = (Integer) v.getTag(R.id.position_tag);
		listView.performItemClick(v, position, position);
	}
}
