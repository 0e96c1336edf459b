/*
 * Wraps one content view in a non-focusable, touchable PopupWindow and shows it next to an anchor
 * view. showAt measures the content within the given bounds and turns the gravity into x and y
 * offsets for showAsDropDown. It then posts the showing to the anchor's message queue. dismiss
 * closes the window and nulls the popup field, and the posted task checks that field first, so a
 * dismiss that comes before the task runs keeps the popup from appearing.
 */
package com.talbevan.widget;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

public class DropDownPopup {
	/**
	 * Volatile because the posted show task reads it; null after dismiss.
	 */
	volatile PopupWindow popup;
	private View contentView;

	public DropDownPopup(View contentView) {
		this.contentView = contentView;
		popup = new PopupWindow(contentView);
        popup.setFocusable(false);
        popup.setTouchable(true);
	}
	
	public void dismiss() {
		// An IllegalArgumentException from closing the window is ignored, and the field is cleared
		// either way.
		if (popup != null && popup.isShowing()) {
			try {
		        popup.dismiss();
			} catch (IllegalArgumentException ex) {}
		}
		
		popup = null;
	}
	
	public void setAnimationStyle(int style) {
        popup.setAnimationStyle(style);
    }
	
	public void showAt(final View anchor, int maxWidth, int maxHeight, int gravity, int offsetX, int offsetY) {
		int contentWidth, contentHeight;
		
		// The measured content size becomes the popup size.
		contentView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
		contentWidth = contentView.getMeasuredWidth();
		contentHeight = contentView.getMeasuredHeight();
		
        int x = 0;
        int y = 0;
        int hgrav = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        // A horizontal gravity other than these three leaves x at 0, the same as LEFT.
        if (hgrav == Gravity.LEFT) {
            x = 0;
        } else if (hgrav == Gravity.CENTER_HORIZONTAL) {
            // Example: maxWidth 300 and content 100 wide gives x = 100.
            x = (maxWidth - contentWidth) / 2;
        } else if (hgrav == Gravity.RIGHT) {
            x = maxWidth - contentWidth;
        }
        
        x += offsetX;
        
        int vgrav = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (vgrav == Gravity.TOP) {
            // The offsets count from the anchor's bottom edge, so TOP puts the popup's top
            // maxHeight above it. Example: maxHeight 400 and content 100 tall with CENTER_VERTICAL
            // gives y = -400 + 150 = -250.
            y = -maxHeight;
        } else if (vgrav == Gravity.CENTER_VERTICAL) {
            y = -maxHeight + (maxHeight - contentHeight) / 2;
        } else if (vgrav == Gravity.BOTTOM) {
            y = -contentHeight;
        }
        
        y += offsetY;
        
        popup.setWidth(contentWidth);
        popup.setHeight(contentHeight);
        
        // Copied into finals so the anonymous Runnable can capture them.
        final int popupX = x;
        final int popupY = y;
        anchor.post(new Runnable() {
        	public void run() {
        		if (popup != null)
        			popup.showAsDropDown(anchor, popupX, popupY);
        	}
		});
	}
}
