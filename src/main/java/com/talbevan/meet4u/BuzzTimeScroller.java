/*
 * Shows the time of the notification currently under a scroll-position label while a list scrolls,
 * and also serves as the list's adapter. Scroll callbacks and drag touches both lead to
 * updateTimeView. That method turns the list's scroll position into a vertical offset, finds the
 * row at that offset and writes that row's date, formatted as time ago, into the TimeView. setup()
 * must run before attach(), because attach() uses the list view that setup() stores. The label is
 * hidden while idle and becomes visible once scrolling starts.
 */
package com.talbevan.meet4u;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import com.talbevan.list.InflatingListAdapter;
import com.talbevan.list.LoadingAdapterLoader;
import com.talbevan.list.LoadingListLayout;
import com.talbevan.meet4u.server.BuzzNotification;
import com.talbevan.widget.TimeView;

import java.util.Date;
import java.util.List;

public class BuzzTimeScroller extends InflatingListAdapter<BuzzNotification> implements View.OnTouchListener,
		AbsListView.OnScrollListener {

	private ListView listView;
	private TimeView timeView;
	private Animation fadeOutAnimation;

	public BuzzTimeScroller(LoadingAdapterLoader<BuzzNotification> loader) {
		super(loader, R.layout.buzz_item);
	}

	/**
	 * The offset is scroll position divided by scroll range, scaled to list height minus label
	 * height so the label never runs past the bottom. Example: 10 items give a range of 1000;
	 * first visible item 2 with its top at -50 of height 100 gives 250; with a 1000px list and a
	 * 100px label, the offset is 250/1000*900 = 225.
	 */
	private void updateTimeView(int firstVisibleItem) {
		int count = getCount();
		if (firstVisibleItem < count) {
			float scrollRange = computeScrollRange();
			int computeScrollOffset = computeScrollOffset(firstVisibleItem);

			int scrollHeight = listView.getHeight() - timeView.getHeight();
			int offset = (int) (computeScrollOffset / scrollRange * scrollHeight);
			// childIndex counts visible children, so it is added to firstVisibleItem to get the
			// adapter position.
			int childIndex = findChildIndexAt(offset);

			if (childIndex > -1 && (firstVisibleItem + childIndex) < count) {
				BuzzNotification item = getItem(firstVisibleItem + childIndex);

				Date itemTime = item.getDate();

				// With no date the previous text stays, but the label still moves.
				if (itemTime != null) {
					String time = MeetApp.getInstance().formatTimeAgo(itemTime);
					timeView.setText(time);
				}
				timeView.setOffset(offset);
			}
		}
	}

	/**
	 * Child bounds are inclusive at both ends, so an offset on a shared edge picks the upper
	 * child; returns -1 when no child covers the offset.
	 */
	private int findChildIndexAt(int offset) {
		int childIndex = -1;
		for (int i = 0; i < listView.getChildCount(); i++) {
			View child = listView.getChildAt(i);

			if (child.getTop() <= offset && offset <= child.getBottom()) {
				childIndex = i;
				break;
			}
		}
		return childIndex;
	}

	// Scroll position in hundredths of an item, including the partly hidden first child.
	protected int computeScrollOffset(int firstVisibleItem) {
		int scrollOffset = 0;
		int visible = listView.getChildCount();
		if (firstVisibleItem >= 0 && visible > 0) {
			View childView = listView.getChildAt(0);
			int top = childView.getTop();
			int height = childView.getHeight();
			if (height > 0) {
				// The scrollY term adds the list's own scroll as item hundredths, and the result
				// is clamped so it is never negative.
				scrollOffset = Math.max(
						firstVisibleItem * 100
								- (top * 100 / height)
								+ (int) (((float) listView.getScrollY() / listView.getHeight()) * getCount() * 100),
						0);
			}
		}
		return scrollOffset;
	}

	@Override
	public void setup(LoadingListLayout layout, View emptyView, List<BuzzNotification> items) {
		super.setup(layout, emptyView, items);
		// The list view exists only after this call, so attach() must come after setup.
		listView = layout.getListView();
	}

	/**
	 * attach() replaces any scroll or touch listener already set on the list.
	 */
	public void attach(TimeView timeView) {
		this.timeView = timeView;
		timeView.setVisibility(View.INVISIBLE);
		listView.setOnScrollListener(this);
		listView.setOnTouchListener(this);
		fadeOutAnimation = AnimationUtils.loadAnimation(timeView.getContext(), R.anim.fade_out);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		updateTimeView(firstVisibleItem);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Once scrolling stops, the label is hidden and the fade animation is played.
		if (scrollState == SCROLL_STATE_IDLE) {
			timeView.setVisibility(View.INVISIBLE);
			timeView.startAnimation(fadeOutAnimation);
		} else {
			// Visibility is only changed when the label is hidden, so each scroll state change
			// doesn't restart it; clearAnimation stops a fade that is still running.
			if (timeView.getVisibility() != View.VISIBLE) {
				timeView.setVisibility(View.VISIBLE);
				timeView.clearAnimation();
			}
			updateTimeView(listView.getFirstVisiblePosition());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			updateTimeView(listView.getFirstVisiblePosition());
		}
		// Returning false leaves the touch to the list, so it still scrolls.
		return false;
	}

	/**
	 * Measured in the same hundredths of an item as computeScrollOffset; a nonzero scrollY, in
	 * either direction, makes the range larger.
	 */
	protected int computeScrollRange() {
		int scrollRange = Math.max(getCount() * 100, 0);

		if (listView.getScrollY() != 0) {
			int listHeight = listView.getHeight();
			scrollRange += Math.abs((int) (((float) listView.getScrollY() / listHeight) * getCount() * 100));
		}
		return scrollRange;
	}

}
