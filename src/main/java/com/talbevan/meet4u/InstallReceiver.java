/*
 * Handles the Play Store install-referrer broadcast. It stores the referrer in the app, reports it
 * with device identifiers to the server, and then passes the same intent on to MdotmReceiver.
 * Every method of the server call's listener is empty, so the result of the report is not acted
 * on.
 */
package com.talbevan.meet4u;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.net.ApiListener;
import com.talbevan.net.ApiTask;

public class InstallReceiver extends BroadcastReceiver {

    private void sendReferrer(final Context context, final String referrer) {
        // ANDROID_ID, the IMEI, the app's uid (created if absent) and the HTTP user agent are sent
        // along with the referrer. The user agent falls back to "Android" when the http.agent
        // property is not set.
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final MeetApp app = MeetApp.getInstance();
        final String imei = app.getImei();
        final String uid = app.getOrCreateUid();
        final String userAgent = System.getProperty("http.agent", "Android");

        MeetApp.getServerApi().c2dmInstall(null, deviceId, imei, uid, referrer, MeetApp.getLanguageCode(),
                MeetApp.getAppPackageName(), userAgent, new ApiListener() {
            @Override
            public void onStart(final ApiTask apiTask) {

            }

            @Override
            public void onProgress(final ApiTask apiTask, final int progress, final int max) {

            }

            @Override
            public void onError(final ApiTask apiTask, final int code, final String message) {

            }

            @Override
            public void onError(final ApiTask apiTask, final int code, final int messageCode) {

            }

            @Override
            public void onSuccess(final ApiTask apiTask, final ApiResponse apiResponse) {

            }

            @Override
            public void onFinished(final ApiTask apiTask) {

            }
        });
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any other broadcast action is ignored entirely, including the forwarding to
        // MdotmReceiver.
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            final String referrer = intent.getExtras().getString("referrer");
            Log.i("InstallReceiver", "referrer: " + referrer);
            final MeetApp app = MeetApp.getInstance();

            // With no referrer nothing is saved or sent, but the forwarding below still runs.
            if (referrer != null) {
                app.setMarketReferrer(referrer);
                sendReferrer(context, referrer);
            }

            new MdotmReceiver().onReceive(context, intent);
        }
    }
}
