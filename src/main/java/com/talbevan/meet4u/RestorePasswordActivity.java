/*
 * Collects an e-mail address, prefilled from the app's stored login, and sends it through
 * serverApi.restorePassword; when a response arrives it shows a long toast and closes the screen.
 * The send button is wrapped in a OneShotClickListener tied to clickGuard. The empty-address
 * branch calls reset before returning. The server branch ends in finish instead.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.talbevan.OneShotClickListener;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;

/**
 * Forgotten password: the user enters the account's e-mail and the server sends a new password
 * there. Opened from the login screen.
 */
public class RestorePasswordActivity extends MeetActivity {

    private EditText emailEdit;

    public RestorePasswordActivity() {
        super(false);
    }

    public static void start(Context context) {
        start(context, RestorePasswordActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_password_activity);

        emailEdit = (EditText) ViewFinder.find(this, R.id.email_edit);
        String login = app.getLogin();
        // With a null login the field starts empty.
        if (login != null) {
            emailEdit.append(login);
        }

        ViewFinder.find(this, R.id.send_btn).setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override
            public void onClicked(View v) {
                String email = emailEdit.getText().toString().trim();
                // Only emptiness after trimming is checked here; any other text is sent, trimmed,
                // as the address.
                if (email.length() == 0) {
                    Toast.makeText(RestorePasswordActivity.this, R.string.not_email, Toast.LENGTH_SHORT).show();
                    // Only this branch calls reset; the server branch ends the screen with finish
                    // once a response arrives.
                    reset();
                } else {
                    // createAppSettings gets false, the trimmed address and null. Only onResponse
                    // is overridden, so any other outcome is left to ServerCallback.
                    serverApi.restorePassword(createAppSettings(false, email, null),
                            new ServerCallback(RestorePasswordActivity.this) {
                                @Override
                                protected void onResponse(ApiTask task, ApiResponse response) {
                                    Toast.makeText(RestorePasswordActivity.this, R.string.restore_password_sent,
                                            Toast.LENGTH_LONG).show();
                                    // Closing returns to whichever screen started this one.
                                    finish();
                                }
                            });
                }
            }
        });
    }
}
