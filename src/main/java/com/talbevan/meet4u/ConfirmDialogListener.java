/*
 * Handles the answer to a confirmation popup built from a PopupMessage. A click on any dialog
 * button, or a tap on the yes_btn view, calls confirm. When the message carries a login, confirm
 * suppresses the activity's dialogs and posts that login to the dialog-confirm endpoint; in every
 * case it then opens user actions for the target user. Any view click also dismisses the dialog
 * given to setDialog, and dismissal drops the activity reference.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.talbevan.meet4u.server.AdOffer;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.PopupMessage;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.net.ApiTask;

public class ConfirmDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, View.OnClickListener {
	private MeetActivity activity;
	
	private final String userLogin;
	
	private Dialog dialog;
	
	private final Profile profile;
	
	private final String targetUserId;		
	
	public ConfirmDialogListener(MeetActivity activity, PopupMessage message) {
		this.activity = activity;
		this.userLogin = message.getUserLogin();
		this.profile = message.getProfile();
		final AdOffer adOffer = message.getOffer();
		// An offer with a non-empty user id takes precedence over the message's own user id.
		if(adOffer != null && !TextUtils.isEmpty(adOffer.getUserId())) {
			targetUserId = adOffer.getUserId();
		} else {
			targetUserId = message.getUserId();
		}
	}

	private void confirm() {		
		if(!TextUtils.isEmpty(userLogin)) {
			activity.suppressDialog();
			confirmWithId(userLogin);
		}
		UserActions.open(activity, targetUserId, profile);
	}
	
	private void confirmWithId(String id) {
		final ApiTask task = new ApiTask(new ServerCallback(activity), new ApiResponse());
		task.addParam("id", id);
		task.execute(MeetApp.getHttpSession(), ApiUrl.DIALOG_CONFIRM_URL.toString());		
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		confirm();		
	}

	@Override
	public void onClick(View v) {	
		if(v.getId() == R.id.yes_btn) {
			confirm();
		}
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		activity = null;
	}
}
