/*
 * Singleton, created on first getInstance(), that runs Facebook login and passes the result to a
 * LoginController. start() opens the active session with the listed permissions and creates the
 * UiLifecycleHelper; the lifecycle methods forward to that helper and do nothing before start()
 * has run. A token from an opened session or from a completed Facebook dialog is stored and sent
 * to the controller's loginFacebook. A failed login or a dialog error calls onLoginFailed.
 */
package com.talbevan.meet4u;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FacebookDialog.PendingCall;

import java.util.Arrays;

public class FacebookSession implements StatusCallback, FacebookDialog.Callback {

	public static final String[] PERMISSIONS = new String[] { "public_profile", "user_birthday", "email" };

	private static FacebookSession instance;

	private UiLifecycleHelper lifecycleHelper;
	private String accessToken;
	private LoginController loginController;

	private FacebookSession() {
	}

	public static FacebookSession getInstance() {
		if (instance == null) {
			instance = new FacebookSession();
		}
		return instance;
	}

	public void onDestroy() {
		if (lifecycleHelper != null) {
			lifecycleHelper.onDestroy();
		}
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// Only the OPENED state yields a token. A state that comes with an exception (a login that
		// failed or was cancelled) tells the controller; other states are ignored.
		if (state == SessionState.OPENED) {
			accessToken = session.getAccessToken();
			onTokenReceived(accessToken);
		} else if (exception != null) {
			loginController.onLoginFailed();
		}
	}

	private void onTokenReceived(String accessToken) {
		loginController.loginFacebook(accessToken);
	}

	public void onStop() {
		if (lifecycleHelper != null) {
			lifecycleHelper.onStop();
		}
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Passing this as the dialog callback routes Facebook dialog results to onComplete and
	 * onError.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (lifecycleHelper != null) {
			lifecycleHelper.onActivityResult(requestCode, resultCode, data, this);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		if (lifecycleHelper != null) {
			lifecycleHelper.onCreate(savedInstanceState);
		}
	}

	public void start(MeetActivity activity, LoginController loginController) {
		// The controller is stored before the session is opened, since call() uses it to report
		// the outcome.
		this.loginController = loginController;
		Session.openActiveSession(activity, true, Arrays.asList(PERMISSIONS), this);
		lifecycleHelper = new UiLifecycleHelper(activity, this);
	}

	@Override
	public void onComplete(PendingCall pendingCall, Bundle data) {
		// The token is read from the result bundle's access_token key and overwrites any earlier
		// one.
		accessToken = data.getString("access_token");
		onTokenReceived(accessToken);
	}

	@Override
	public void onError(PendingCall pendingCall, Exception error, Bundle data) {
		loginController.onLoginFailed();
	}

	public void onPause() {
		if (lifecycleHelper != null) {
			lifecycleHelper.onPause();
		}
	}

	public void onResume() {
		if (lifecycleHelper != null) {
			lifecycleHelper.onResume();
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		if (lifecycleHelper != null) {
			lifecycleHelper.onSaveInstanceState(outState);
		}
	}

}
