/*
 * Extends LinearLayout so that onMeasure skips a new measure pass when it gets the same width and
 * height specs as last time, and reuses the sizes recorded on that pass.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.widget.LinearLayout;

class CachedMeasureLayout extends LinearLayout {

    /**
     * Specs from the last real measure pass. The starting value of -1 makes the first call run
     * super.onMeasure.
     */
    private int lastWidthSpec = -1;
    private int lastHeightSpec = -1;
    private int cachedWidth;
    private int cachedHeight;

    public CachedMeasureLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the two specs are compared. If the children change but the specs stay the same, the
        // sizes recorded earlier are still returned.
        if (lastWidthSpec == widthMeasureSpec && lastHeightSpec == heightMeasureSpec) {
            setMeasuredDimension(cachedWidth, cachedHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            lastWidthSpec = widthMeasureSpec;
            lastHeightSpec = heightMeasureSpec;
            cachedWidth = getMeasuredWidth();
            cachedHeight = getMeasuredHeight();
        }
    }
}
