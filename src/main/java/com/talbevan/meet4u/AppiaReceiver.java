/*
 * Handles an incoming broadcast whose extras hold a referrer string and, when that referrer starts
 * with a fixed prefix in any letter case, hands the package name, the secure Android ID and the
 * referrer to an install tracker.
 */
package com.talbevan.meet4u;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

public class AppiaReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();
        String referrer = b.getString("referrer");
        
        if(referrer != null && referrer.toLowerCase().startsWith("appia")){
            String appName = context.getPackageName();
            String deviceId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID); 
            new InstallAdTracker(appName, deviceId, referrer).track();
        }                    
    }

}
