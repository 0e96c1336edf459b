/*
 * Base dialog fragment used by the app's themed dialogs. createDialog builds a styled Dialog and
 * picks the window background by API level: a blurred screenshot on newer versions and window blur
 * on older ones. It centers the given layout in a container that dismisses the dialog when touched
 * outside it. Subclasses share clickGuard, which is reset on each resume. Dismissal resets the
 * menu of a MeetActivity host.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicBoolean;

public class ThemedDialogFragment extends DialogFragment {

	/**
	 * Shared by subclasses' button listeners; protected and atomic so all of them see one flag.
	 */
	protected final AtomicBoolean clickGuard = new AtomicBoolean(false);

	
	
	protected Dialog createDialog(Bundle savedInstanceState, int layout) {
		Dialog d = new Dialog(getActivity(), R.style.Theme_BlueTitleDialog);
		
		Window window = d.getWindow();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// blur dialog background on android 4+
			Bitmap blurBitmap = UiUtils.blurScreen(getActivity(), 4, 4f);
			
			if(blurBitmap != null){
				BitmapDrawable drawable = 
						new BitmapDrawable(getResources(), blurBitmap);
				window.setBackgroundDrawable(drawable);
			} else {
				// The color has a zero alpha byte, so the fallback background is fully
				// transparent.
				window.setBackgroundDrawable(new ColorDrawable(0xffffff));
			}
		} else {
			// blur behind the window on older versions
			WindowManager.LayoutParams params = d.getWindow().getAttributes();
			// Zero dim leaves only the blur behind the window.
			params.dimAmount = 0;
			window.setAttributes(params);
			window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			window.setBackgroundDrawable(new ColorDrawable(0xffffff));
		}
		
		final LinearLayout content = new LinearLayout(getActivity());
		content.setGravity(Gravity.CENTER);
		
		
		// Inflating against content without attaching applies the layout's own size parameters.
		final View inner = d.getLayoutInflater()
				.inflate(layout, content, false);
		
		
		content.addView(inner);
		content.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					final float x = event.getX();
	                final float y = event.getY();
	                // dismiss when touched outside the dialog content
	                if (x < inner.getLeft() || x > inner.getRight()
	                		|| y < inner.getTop() || y > inner.getBottom()) {
	                	dismiss();
	                	return true;
	                }
				}

				// Returning false lets touches inside the content reach its views.
				return false;
			}
		});
		
		d.setContentView(content);
		d.setCanceledOnTouchOutside(true);
			
		return d;
	}
	
	
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Hosts other than MeetActivity are dismissed without resetting any menu.
		FragmentActivity activity = getActivity();
		if (activity instanceof MeetActivity) {
			MeetActivity activityAsMeet = (MeetActivity)activity;
			activityAsMeet.resetMenu();
		}
		
		super.onDismiss(dialog);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the guarded buttons whenever the fragment comes back, for example after the
		// camera or gallery returns.
		clickGuard.set(false);
	}
}
