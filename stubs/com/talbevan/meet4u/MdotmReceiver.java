// Stands in for the Mdotm install-tracking receiver (MdotmReceiver), which InstallReceiver names
// without an import. Mdotm's server is not reached: the install referrer is only logged.
package com.talbevan.meet4u;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MdotmReceiver extends BroadcastReceiver {
    public MdotmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("MdotmReceiver", "install referrer: " + intent.getStringExtra("referrer"));
    }
}
