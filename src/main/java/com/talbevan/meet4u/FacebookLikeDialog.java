/*
 * Shows a Facebook Like plugin for a fixed page in a WebView inside an alert dialog, but only when
 * the Facebook session already has an access token; otherwise it starts the login flow. As a
 * Facebook dialog listener, completion retries show with the stored activity, while cancel and
 * errors drop that reference.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.net.URLEncoder;

class FacebookLikeDialog extends WebViewClient implements Facebook.DialogListener {
	private AlertDialog.Builder builder;
	private MeetActivity activity;

	private void openLikeWebView(Context context){
		WebView view = new WebView(context);
		view.getSettings().setJavaScriptEnabled(true);
		// This object is the WebView client; shouldOverrideUrlLoading returns false, so links open
		// inside the WebView.
		view.setWebViewClient(this);
		
		String fbPage = "https://www.facebook.com/pages/example-page/1000000000";
		String url = "https://www.facebook.com/plugins/like.php?href="
				+ URLEncoder.encode(fbPage)
				+ "&layout=standard&show_faces=false&action=like&colorscheme=light&access_token="
				+ URLEncoder.encode(MeetApp.getInstance().getFacebookSession().getAccessToken());
		
		builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.fb_like);
		builder.setTitle(R.string.fb_like);
		builder.setView(view);
		builder.setNeutralButton(android.R.string.ok, null);
	
		// The dialog is shown first, and the plugin page loads into the view it already contains.
		builder.show();
		view.loadUrl(url);
	}
	
	public void show(MeetActivity activity){
		// Kept so that onComplete can retry with the same activity.
		this.activity = activity;
		String token = MeetApp.getInstance().getFacebookSession().getAccessToken();
		if(token != null){
			openLikeWebView(activity);
		} else {
			UiUtils.startLogin(activity, true, false, false);
		}
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	@Override
	public void onCancel() {
		activity = null;
	}

	@Override
	public void onComplete(Bundle values) {
		show(activity);
	}

	@Override
	public void onError(DialogError e) {
		activity = null;
	}

	@Override
	public void onFacebookError(FacebookError e) {
		activity = null;
	}
	
}
