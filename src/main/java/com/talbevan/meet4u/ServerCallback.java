/*
 * Base ApiListener that ties API tasks to a MeetActivity, with protected hooks for subclasses to
 * override. onStart and onFinished forward to the activity, and HTTP errors mark it disconnected
 * only when the network check fails. onSuccess stores a non-error balance reply in the session. It
 * then sends the reply to onDestroyedResponse if the activity is destroyed, and otherwise to
 * onError or onResponse.
 */
package com.talbevan.meet4u;

import android.widget.Toast;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.ErrorCode;
import com.talbevan.meet4u.server.response.BalanceResponse;
import com.talbevan.net.ApiListener;
import com.talbevan.net.ApiTask;

public class ServerCallback implements ApiListener {
	
	protected final MeetActivity activity;

	ServerCallback(MeetActivity activity) {
		this.activity = activity;
	}

	/**
	 * Invoked if activity.isDestroyed()
	 */
	protected void onDestroyedResponse(ApiTask command, ApiResponse response) {
	}

	@Override
	public void onStart(ApiTask command) {
		activity.onTaskStarted(command);
	}

	@Override
	public void onProgress(ApiTask command, int currentProgress, int totalProgress) {
		// do nothing
	}

	@Override
	public void onError(ApiTask command, int status, String reason) {
		log("HTTP ERROR: " + status + "/" + reason);
		if (!activity.isNetworkConnected()) {
			activity.setConnected(false);
		}

	}

	/**
	 * messageCode is the string resource of the reason.
	 */
	@Override
	public void onError(ApiTask command, int status, int messageCode) {
		onError(command, status, activity.getString(messageCode));
	}

	@Override
	public void onSuccess(ApiTask command, ApiResponse response) {
		log("Response: " + response.toString());
		// Runs for every reply, error or not, and even when the activity is destroyed.
		activity.resetMenu();
		
		UserSession user = MeetApp.getInstance().getUserSession();
		
		// update userSession
		if(response instanceof BalanceResponse) {
			if(!response.isError()) {
				user.setBalanceResponse((BalanceResponse) response);
				activity.refreshSlideMenu();
			}
		}
		
		// The balance update above happens before this check, so the session keeps it even for a
		// destroyed activity.
		if (activity.isDestroyed()) {
			onDestroyedResponse(command, response);
		} else {
			if (response.isError()) {
				onError(command, response);
			} else {
				// The login timestamp is refreshed only by non-error replies to a live activity.
				user.setLoginTimestamp(System.currentTimeMillis());
				onResponse(command, response);
			}
		}
	}

	/**
	 * Messages passed here are built and then discarded.
	 */
	protected final void log(String message) {
		// no-op
	}

	/**
	 * CAPTCHA_NEED goes to onCaptchaRequired. Codes not handled above show the server's error
	 * message in a toast.
	 */
	protected void onError(ApiTask command, ApiResponse response) {
		ErrorCode errorCode = ErrorCode.fromCode(response.getCode());
		log("command: " + command + " failed: " + errorCode);
		
		// The maintenance and lost-session codes open another screen instead of showing a toast.
		if (errorCode == ErrorCode.UNDER_MAINTENANCE) {
			MaintenanceActivity.start(activity, R.string.under_maintenance);
		} else if (errorCode == ErrorCode.NO_SESSION) {
			LogRegActivity.start(activity, false);
		} else if(errorCode != ErrorCode.CAPTCHA_NEED) {
			Toast.makeText(activity, response.getMessage(), Toast.LENGTH_LONG).show();
		} else {
			onCaptchaRequired(command, response);
		}
	}

	/**
	 * Opens the captcha screen for the captcha the reply names.
	 */
	protected void onCaptchaRequired(ApiTask command, ApiResponse response) {
		UiUtils.handleCaptcha(activity, response);
	}

	@Override
	public void onFinished(ApiTask command) {
		activity.onTaskFinished(command);
	}

	/**
	 * Does nothing by default; ChatResponseHandler overrides it.
	 */
	protected void onResponse(ApiTask command, ApiResponse response) {
	}
}
