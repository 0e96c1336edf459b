/*
 * LinearLayout that skips measuring again when it receives the same width and height specs as last
 * time and reuses the size it stored then. The starting value of -1 makes the first call measure.
 * A change in the children alone does not cause a new measure here.
 */
package com.talbevan.list;

import android.content.Context;
import android.widget.LinearLayout;

class MeasureCacheLayout extends LinearLayout {

	private int lastWidthSpec = -1;
	private int lastHeightSpec = -1;

	private int cachedWidth;
	private int cachedHeight;

	public MeasureCacheLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		if (lastWidthSpec != widthMeasureSpec || lastHeightSpec != heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			lastWidthSpec = widthMeasureSpec;
			lastHeightSpec = heightMeasureSpec;

			cachedWidth = getMeasuredWidth();
			cachedHeight = getMeasuredHeight();
		} else {
			setMeasuredDimension(cachedWidth, cachedHeight);
		}
	}
}
