// Stands in for the GCM client's base service (com.google.android.gcm.GCMBaseIntentService), the base
// of the app's <package>.GCMIntentService: it turns the push service's intents into the four callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public abstract class GCMBaseIntentService extends IntentService {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + TextUtils.join(",", senderIds));
    }

    /** The device was registered; registrationId is the id the app server sends pushes to. */
    protected abstract void onRegistered(Context context, String registrationId);

    /** The device was unregistered. */
    protected abstract void onUnregistered(Context context, String registrationId);

    /** A push message arrived. */
    protected abstract void onMessage(Context context, Intent intent);

    /** Registration or unregistration failed. */
    protected abstract void onError(Context context, String errorId);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        // Nothing here stores the registration id or retries after SERVICE_NOT_AVAILABLE, as the
        // GCM library does.
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                onUnregistered(context, unregistered);
            } else if (error != null) {
                onError(context, error);
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            // Every RECEIVE goes to onMessage here, deleted-messages notices included, which the
            // library sends to onDeletedMessages instead.
            onMessage(context, intent);
        }
    }
}
