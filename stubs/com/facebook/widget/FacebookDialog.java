// Stands in for the Facebook SDK's native dialog types (com.facebook.widget.FacebookDialog):
// only the pending-call type and the result callback are used.
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {
    public static class PendingCall {
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }
}
