// Stands in for the old Facebook SDK's dialog failure (com.facebook.android.DialogError).
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) {
        // The SDK's DialogError also takes an error code and a failing URL.
        super(message);
    }
}
