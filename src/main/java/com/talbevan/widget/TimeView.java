/*
 * A TextView whose only added behavior is moving itself vertically by setting its top margin.
 */
package com.talbevan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class TimeView extends TextView {
    public TimeView(Context context) {
        super(context);
        init(null);
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
    
    private void init(AttributeSet attrset) {
    }
    
    public void setOffset(int offset) {
        ((ViewGroup.MarginLayoutParams)getLayoutParams()).topMargin = offset;
        requestLayout();
    }
}
