/*
 * Applies a tapped palette color to the drawing canvas, mirrors the swatch image onto the
 * activity's color button as a preview, leaves clear mode, and closes the popup.
 */
package com.talbevan.meet4u;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

class ColorClickListener implements View.OnClickListener {

    final DrawPictureActivity activity;

    ColorClickListener(DrawPictureActivity activity) {
        this.activity = activity;
    }

    public void bind(View control) {
        UiUtils.findViewAndSetClick(control, R.id.color_1, this);
        UiUtils.findViewAndSetClick(control, R.id.color_2, this);
        UiUtils.findViewAndSetClick(control, R.id.color_3, this);
        UiUtils.findViewAndSetClick(control, R.id.color_4, this);
        UiUtils.findViewAndSetClick(control, R.id.color_5, this);
        UiUtils.findViewAndSetClick(control, R.id.color_6, this);
        UiUtils.findViewAndSetClick(control, R.id.color_7, this);
        UiUtils.findViewAndSetClick(control, R.id.color_8, this);
        UiUtils.findViewAndSetClick(control, R.id.color_9, this);
        UiUtils.findViewAndSetClick(control, R.id.color_10, this);
    }

    @Override
    public void onClick(View b) {
        if (b.getTag() instanceof String) {
            // The tag is parsed by Color.parseColor, so it must look like "#RRGGBB" or a named
            // color; an untagged view skips this.
            int c = Color.parseColor((String) b.getTag());
            activity.canvas.setBrushColor(c);
        }

        if (b instanceof ImageView) {
            Drawable drawable = ((ImageView) b).getDrawable();
            // The same Drawable object is shown on the color button.
            activity.colorButton.setImageDrawable(drawable);
        }

        // Picking a color leaves clear mode, then closes the picker popup.
        activity.canvas.setClearMode(false);
        activity.dismissPopup();
    }

}
