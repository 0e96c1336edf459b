/*
 * Sizes an image view to its drawable, scaled to fit whichever sides the parent bounds while
 * keeping the aspect ratio, then lets ImageView finish measuring with exact specs. Initialization
 * sets center-inside scaling, bound adjustment and the drawing cache.
 */
package com.talbevan.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MaxImageView extends ImageView {
    private static final String TAG = MaxImageView.class.getSimpleName();

    public MaxImageView(Context context) {
        super(context);
        init(null);
    }

    public MaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MaxImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setScaleType(ScaleType.CENTER_INSIDE);
        setAdjustViewBounds(true);
        setDrawingCacheEnabled(true);
        setWillNotCacheDrawing(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int max_width = MeasureSpec.getSize(widthMeasureSpec);
        int max_height = MeasureSpec.getSize(heightMeasureSpec);
        int max_width_mode = MeasureSpec.getMode(widthMeasureSpec);
        int max_height_mode = MeasureSpec.getMode(heightMeasureSpec);

        Drawable drawable = getDrawable();
        if (drawable != null) {
            // A side counts as bounded only under EXACTLY or AT_MOST; UNSPECIFIED leaves it free.
            boolean has_max_width = (max_width >= 0)
                    && (max_width_mode == MeasureSpec.EXACTLY || max_width_mode == MeasureSpec.AT_MOST);
            boolean has_max_height = (max_height >= 0)
                    && (max_height_mode == MeasureSpec.EXACTLY || max_height_mode == MeasureSpec.AT_MOST);

            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            if (has_max_width && has_max_height) {
                // Scaling can enlarge as well as shrink. An intrinsic 200x100 drawable in 400x400
                // gives a scale of min(2, 4) = 2 and a 400x200 result.
                float scale = Math.min(((float) max_width) / width, ((float) max_height) / height);

                // The compound assignment truncates the float product back to int.
                width *= scale;
                height *= scale;
            } else if (has_max_width && !has_max_height) {
                // Only the width is bounded, so it is used as is and the height follows: 200x100
                // with a width of 300 becomes 300x150.
                float scale = ((float) max_width) / width;

                width = max_width;
                height *= scale;
            } else if (!has_max_width && has_max_height) {
                // Only the height is bounded, so it is used as is and the width follows the ratio.
                float scale = ((float) max_height) / height;

                width *= scale;
                height = max_height;
            } else {
                // neither side is bounded: measure with the incoming specs
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        // This call is reached with the exact scaled specs, or with the original specs when there
        // is no drawable.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
