/*
 * Handles the brush-shape buttons of the drawing popup. The line button clears the template, and
 * any image button with a bitmap drawable uses that bitmap as the canvas brush template.
 */
package com.talbevan.meet4u;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

class BrushTemplateClickListener implements View.OnClickListener {

    final DrawPictureActivity activity;

    BrushTemplateClickListener(DrawPictureActivity activity) {
        this.activity = activity;
    }

    public void bind(View control) {
        UiUtils.findViewAndSetClick(control, R.id.brush_heart, this);
        UiUtils.findViewAndSetClick(control, R.id.brush_lips, this);
        UiUtils.findViewAndSetClick(control, R.id.brush_star, this);
        UiUtils.findViewAndSetClick(control, R.id.brush_smile, this);
        UiUtils.findViewAndSetClick(control, R.id.brush_line, this);
    }

    @Override
    public void onClick(View b) {
        if (b.getId() == R.id.brush_line) {
            // A null template selects the plain line brush.
            activity.canvas.setBrushTemplate(null);
        } else if (b instanceof ImageView) {
            ImageView imageView = (ImageView) b;
            // Only bitmap drawables can serve as templates; any other image leaves the template
            // unchanged.
            if (imageView.getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable bt = (BitmapDrawable) imageView.getDrawable();
                activity.canvas.setBrushTemplate(bt.getBitmap());
            }
        }

        // Every brush choice leaves clear mode and closes the picker popup.
        activity.canvas.setClearMode(false);
        activity.dismissPopup();
    }
}
