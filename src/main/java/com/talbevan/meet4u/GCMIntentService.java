/*
 * onRegistered sends the registration id to c2dmInstall, together with the device identifiers,
 * referrer, language, package and user agent. The Reply built with true then calls
 * MeetApp.setInstalled on a non-error answer. onMessage confirms the push and stops if MeetApp has
 * a current activity. Otherwise it builds a launch intent that carries the target and shows a
 * notification, either directly or after NotificationIconTask fetches the avatar. Failures of
 * either server call are dropped without action.
 */
package com.talbevan.meet4u;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.net.ApiListener;
import com.talbevan.net.ApiTask;
import com.talbevan.util.Notifications;

/**
 * The push callbacks of MeetApp.registerGcm. A registration id is reported to the server, and only
 * once the server has it is the app marked installed, so registration stops repeating. A push
 * shows a status-bar notification while no screen of the app is in front (the long poll delivers
 * to a screen in front); its extras are "id" (confirmed back to the server), "userId" (the sender,
 * one notification each), "title", "text", "url" (the sender's avatar) and "target" (the section
 * LogoActivity opens after login).
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        // Passed to GCMBaseIntentService as the sender id this service handles.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        final MeetApp app = MeetApp.getInstance();
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        MeetApp.getServerApi().c2dmInstall(registrationId, deviceId, app.getImei(), app.getOrCreateUid(),
                app.getMarketReferrer(), MeetApp.getLanguageCode(), MeetApp.getAppPackageName(),
                MeetApp.getUserAgent(), new Reply(true));
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(MeetApp.TAG, "GCM unregistered");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        final String id = intent.getStringExtra("id");
        // Done before the foreground check, so every push with an id is acknowledged even when no
        // notification is shown.
        if (!TextUtils.isEmpty(id)) {
            MeetApp.getServerApi().confirmNotification(id, new Reply(false));
        }
        // MeetActivity sets the current activity in onResume and clears it in onPause, so a
        // non-null value means a screen is in front.
        if (MeetApp.getInstance().getActivity() != null) {
            return;
        }

        final String userId = intent.getStringExtra("userId");
        // "42" gives id 42. A missing or non-numeric userId gives 0, so all such pushes share one
        // notification and replace each other. A digit string past int range, e.g. "3000000000",
        // makes parseInt throw NumberFormatException.
        final int notificationId = TextUtils.isEmpty(userId) || !TextUtils.isDigitsOnly(userId) ? 0
                : Integer.parseInt(userId);
        final String title = intent.getStringExtra("title");
        final String text = intent.getStringExtra("text");
        final String url = intent.getStringExtra("url");

        final Intent launch = Notifications.getLaunchIntent(context);
        LogoActivity.targetExtra.put(launch, intent.getStringExtra("target"));
        // NEW_TASK is needed to start an activity from outside an activity context; CLEAR_TOP
        // closes the screens above the launched one if it is already in the task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using notificationId as the request code gives each sender its own PendingIntent, and
        // FLAG_UPDATE_CURRENT lets a later push from the same sender replace the stored target.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notifications.initNotifications(context);
        if (TextUtils.isEmpty(url)) {
            Notifications.show(context, notificationId, title, text, R.drawable.logo, null, contentIntent);
        } else {
            // The task shows the notification once the avatar is downloaded.
            new NotificationIconTask(context, notificationId, title, text, contentIntent, R.drawable.logo, url)
                    .execute();
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.w(MeetApp.TAG, "GCM error: " + errorId);
    }

    /** The server's reply to a push call: the install is marked once the registration is taken. */
    private static class Reply implements ApiListener {
        /**
         * True only for the install call; the confirmation's reply changes nothing.
         */
        private final boolean install;

        Reply(boolean install) {
            this.install = install;
        }

        public void onStart(ApiTask task) {
        }

        public void onProgress(ApiTask task, int current, int total) {
        }

        public void onError(ApiTask task, int code, String message) {
        }

        public void onError(ApiTask task, int code, int messageCode) {
        }

        public void onSuccess(ApiTask task, ApiResponse response) {
            if (install && !response.isError()) {
                MeetApp.getInstance().setInstalled();
            }
        }

        public void onFinished(ApiTask task) {
        }
    }
}
