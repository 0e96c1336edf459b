// Stands in for the GCM client's receiver (com.google.android.gcm.GCMBroadcastReceiver): it hands
// each push-service broadcast to the app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, context.getPackageName() + ".GCMIntentService");
        // This takes no wake lock and sets no result code, where the library's receiver does both.
        context.startService(service);
    }
}
