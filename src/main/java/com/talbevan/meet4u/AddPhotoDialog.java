/*
 * Lets the user add a profile photo in two steps inside one dialog: pick a source, then confirm a
 * preview. The camera and gallery buttons hand off to the app-wide photo capturer, and its result
 * comes back through onActivityResult, which stores the photo and swaps the chooser group for the
 * preview group. Upload passes the chosen Uri to the hosting MeetActivity and closes the dialog,
 * while Change returns to the chooser. The capturer's own state is saved under the "photoChooser"
 * bundle key and restored before the dialog is rebuilt, so a pick still in progress survives
 * recreation.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.talbevan.ImageInfo;
import com.talbevan.OneShotClickListener;
import com.talbevan.util.ViewFinder;

public class AddPhotoDialog extends ThemedDialogFragment {
	private ImageView photoView;
	private View chooseGroup;
	private View previewGroup;
	/**
	 * Set only by a non-null capture result; while it is null, Upload just dismisses the dialog.
	 */
	ImageInfo chosenPhoto;
	
	private void setPreview(Uri uri) {
		// Decodes a square thumbnail of 120 dp converted to pixels rather than the full-size
		// image.
		int size = UiUtils.dpToPx(getResources(), 120);
		Bitmap b = UiUtils.decodeSampledBitmap(getActivity(), uri, size, size);
		// If decoding fails, the image view keeps whatever it showed before.
		if (b != null) {
			BitmapDrawable image = new BitmapDrawable(getResources(), b);
			photoView.setImageDrawable(image);
		}
	}



	public static void show(FragmentActivity activity){
		AddPhotoDialog dialog = new AddPhotoDialog();
		dialog.show(activity.getSupportFragmentManager(), "addPhoto");
	}
	
	final void showChooser() {
		chooseGroup.setVisibility(View.VISIBLE);
		previewGroup.setVisibility(View.GONE);
		// Clears the guard shared by all four buttons so they respond again after returning from
		// the preview.
		clickGuard.set(false);
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Restored before createDialog so the capturer can match a result that arrives after the
		// fragment is recreated.
		if (savedInstanceState != null) {
			Bundle photoState = savedInstanceState.getBundle("photoChooser");
			if (photoState != null) {
				MeetApp.getPhotoCapturer().restoreState(photoState);
			}
		}
		Dialog d = createDialog(savedInstanceState, R.layout.add_photo_dialog);
		
		chooseGroup = ViewFinder.find(d, R.id.choose_group);
		previewGroup = ViewFinder.find(d, R.id.preview_group);
		

		Button camera = (Button) ViewFinder.find(chooseGroup, R.id.camera_btn);
		camera.setOnClickListener(new OneShotClickListener(clickGuard) {
			@Override
			public void onClicked(View v) {
				MeetApp.getPhotoCapturer().startCamera(AddPhotoDialog.this);
			}
		});
		
		Button gallery = (Button) ViewFinder.find(chooseGroup, R.id.gallery_btn);
		gallery.setOnClickListener(new OneShotClickListener(clickGuard) {
			@Override
			public void onClicked(View v) {
				MeetApp.getPhotoCapturer().startGallery(AddPhotoDialog.this);
			}
		});
		
		
		photoView = (ImageView) ViewFinder.find(previewGroup, R.id.photo);
		Button next = (Button) ViewFinder.find(previewGroup, R.id.upload_btn);
		next.setOnClickListener(new OneShotClickListener(clickGuard) {
			@Override
			public void onClicked(View v) {
				if (chosenPhoto != null) {
					// The cast requires the host activity to be a MeetActivity.
					MeetActivity activity = (MeetActivity) getActivity();
					activity.uploadPhoto(chosenPhoto.getUri());
				}
				AddPhotoDialog.this.dismiss();
			}
		});
		
		Button change = (Button) ViewFinder.find(previewGroup, R.id.change_btn);
		change.setOnClickListener(new OneShotClickListener(clickGuard) {
			@Override
			public void onClicked(View v) {
				showChooser();
			}
		});
		
		showChooser();
		
		return d;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ImageInfo info = MeetApp.getPhotoCapturer().onActivityResult(
								getActivity(), requestCode, resultCode, data);
		// A null result, such as a cancelled pick, leaves the chooser on screen.
		if (info != null) {
			chosenPhoto = info;
			setPreview(info.getUri());
			chooseGroup.setVisibility(View.GONE);
			previewGroup.setVisibility(View.VISIBLE);
		}
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle photoChooseState = new Bundle();
		MeetApp.getPhotoCapturer().saveState(photoChooseState);
		// The key must match the one read in onCreateDialog.
		outState.putBundle("photoChooser", photoChooseState);
	}
	
	

}
