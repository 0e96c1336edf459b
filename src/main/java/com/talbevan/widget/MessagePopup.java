/*
 * Shows a message row, inflated from a layout, as a full-width popup laid over an anchor view,
 * with an icon, a text and a close control that dismisses it. show first closes any earlier
 * window, then posts the showing to a Handler. When the show delay is positive, it also posts a
 * dismissal to run after that many milliseconds. dismiss nulls the volatile popup field, and the
 * show task checks that field before it runs.
 */
package com.talbevan.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.PopupWindowCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talbevan.meet4u.R;
import com.talbevan.util.ViewFinder;

public class MessagePopup {
	private View view;
	private ImageView icon;
	private TextView message;
	volatile PopupWindow popup;
	/**
	 * Milliseconds until automatic dismissal; zero, the default, or a negative value keeps the
	 * popup until it is dismissed.
	 */
	private int showDelay;

	public MessagePopup(Context context) {
		view = LayoutInflater.from(context).inflate(R.layout.message_dialog, null);
		
		icon = (ImageView) ViewFinder.find(view, R.id.icon);
		message = (TextView) ViewFinder.find(view, R.id.message);
		// Nothing is wired until the constructor runs, so the close control always dismisses this
		// instance's current window.
		ViewFinder.find(view, R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	public ImageView getIcon() {
		return icon;
	}
	
	public void setShowDelay(int delay) {
		showDelay = delay;
	}
	
	/**
	 * The listener goes on the whole inflated root, not only on the text.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		view.setOnClickListener(listener);
	}
	
	public void show(final View anchor) {
		// Each call creates a new window that is full width and as tall as its content. An
		// earlier window of this popup is dismissed first, as the content view can have only one.
		dismiss();
		popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setAnimationStyle(R.style.clickable_toast);
        
        // A Handler made this way binds to the calling thread's Looper, so show must run on a
        // thread that has one, normally the UI thread.
        final Handler handler = new Handler();
        handler.post(new Runnable() {			
			@Override
			public void run() {
				// The offset of minus the anchor's height lifts the popup from below the anchor to
				// its top edge. The height is read when the task runs, not when show is called.
				if (popup != null)
					PopupWindowCompat.showAsDropDown(popup, anchor, 0, -anchor.getHeight(), Gravity.BOTTOM | Gravity.LEFT);
			}
		});
        
        // dismiss automatically after the given delay
        if (showDelay > 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			}, showDelay);
		}
	}

	public void setMessage(CharSequence text) {
		message.setText(text);
	}
	
	public void dismiss() {
		if (popup != null && popup.isShowing()) {
			try {
		        popup.dismiss();
			} catch (IllegalArgumentException ex) {}
		}

		popup = null;
	}
}
