/*
 * Sets the drawing canvas brush size from the tapped button's string tag, then closes the popup.
 */
package com.talbevan.meet4u;

import android.view.View;

class BrushSizeClickListener implements View.OnClickListener {

    final DrawPictureActivity activity;

    BrushSizeClickListener(DrawPictureActivity activity) {
        this.activity = activity;
    }

    public void bind(View control) {
        UiUtils.findViewAndSetClick(control, R.id.size_small, this);
        UiUtils.findViewAndSetClick(control, R.id.size_medium, this);
        UiUtils.findViewAndSetClick(control, R.id.size_large, this);
    }

    @Override
    public void onClick(View b) {
        if (b.getTag() instanceof String) {
            // The tag must hold a number such as "12.5". An untagged view only closes the popup.
            float brush = Float.parseFloat((String) b.getTag());
            activity.canvas.setBrushSize(brush);
        }
        activity.dismissPopup();
    }
}
