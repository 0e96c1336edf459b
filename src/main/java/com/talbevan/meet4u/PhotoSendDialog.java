/*
 * Asks whether to send a photo now and, on yes, passes it to the chat fragment. setPhoto stores
 * the URI in the arguments bundle, so onClick reads it back from there rather than from a field.
 * The photo is sent only if the fragment tagged with the CHAT action is a visible ChatFragment; no
 * just closes the dialog.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.talbevan.util.extras.ParcelableExtra;

public class PhotoSendDialog extends DialogFragment
	implements DialogInterface.OnClickListener {
	
	private static final ParcelableExtra<Uri> photoExtra = new ParcelableExtra<Uri>("photo");
	
	public PhotoSendDialog() {
		// setPhoto writes into this bundle, so it must exist before the first call.
		setArguments(new Bundle());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.send_photo_now);
		builder.setPositiveButton(R.string.yes, this);
		builder.setNegativeButton(R.string.no, null);
		return builder.create();
	}

	public void setPhoto(Uri photo) {
		photoExtra.put(getArguments(), photo);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		FragmentManager fm = getFragmentManager();
		Fragment fragment = fm.findFragmentByTag(ProfileAction.CHAT
				.name());
		if (fragment instanceof ChatFragment && fragment.isVisible()) {
			Uri photo = photoExtra.get(getArguments());
			((ChatFragment) fragment).sendPhoto(photo);
		}
	}
}
