/*
 * Shows a two-button dialog for one photo that lets the user make it the main photo or remove it.
 * show stores the Image in the fragment arguments and onCreateDialog reads it back. Each button
 * hands the Image to the host activity when that activity implements PhotoActionListener, then
 * closes the dialog.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.talbevan.OneShotClickListener;
import com.talbevan.meet4u.server.Image;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.SerializableExtra;

public class EditPhotoDialog extends ThemedDialogFragment {

	private static final SerializableExtra<Image> photoArgument = new SerializableExtra<Image>("photo");

	public static void show(FragmentActivity context, Image photo) {
		FragmentManager fm = context.getSupportFragmentManager();
		EditPhotoDialog dialog = new EditPhotoDialog();
		Bundle arguments = new Bundle();

		// Stored in the fragment arguments rather than in a field, so the photo survives the
		// fragment being recreated.
		photoArgument.put(arguments, photo);
		dialog.setArguments(arguments);
		dialog.show(fm, "editPhoto");
	}

	@Override
	public Dialog onCreateDialog(Bundle arguments) {
		Dialog dialog = createDialog(arguments, R.layout.edit_photo_dialog);
		Bundle arg = getArguments();
		// Without arguments image is null, and the listener still receives that null.
		final Image image = arg != null ? photoArgument.get(arg) : null;

		Button setMainBtn = ViewFinder.find(dialog, R.id.set_main_btn);
		setMainBtn.setOnClickListener(new OneShotClickListener(clickGuard) {

			@Override
			public void onClicked(View view) {
				if (getActivity() instanceof PhotoActionListener) {
					PhotoActionListener listener = (PhotoActionListener) getActivity();

					listener.onSetMainPhoto(image);
				}
				// Dismissed even when the host is not a PhotoActionListener, so in that case the
				// action is dropped without notice.
				dismiss();
			}
		});

		Button removeBtn = ViewFinder.find(dialog, R.id.remove_btn);
		removeBtn.setOnClickListener(new OneShotClickListener(clickGuard) {

			@Override
			public void onClicked(View view) {
				if (getActivity() instanceof PhotoActionListener) {
					PhotoActionListener listener = (PhotoActionListener) getActivity();

					listener.onRemovePhoto(image);
				}
				dismiss();
			}
		});
		return dialog;
	}
}
