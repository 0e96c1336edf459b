/*
 * Email and password login form, prefilled from any credentials the app has stored. The authorize
 * button checks the entered values and passes them to UiUtils.startLogin. A failed check shows a
 * short toast and calls reset() on that one-shot listener instead of starting a login. A second
 * link opens password recovery.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevan.OneShotClickListener;
import com.talbevan.util.ViewFinder;

public class LoginActivity extends MeetActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    EditText emailEdit, passwordEdit;

    public LoginActivity() {
        super(false);
    }

    private void showMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    private boolean isValidLogin(String login) {
        return true;
    }

    /**
     * Only the length is checked, so a password made entirely of spaces still counts as not empty.
     */
    final boolean isNotEmpty(String login) {
        return login.length() > 0;
    }

    public static void start(Context context) {
        start(context, LoginActivity.class);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        emailEdit = (EditText) ViewFinder.find(this, R.id.email_edit);
        passwordEdit = (EditText) ViewFinder.find(this, R.id.passw_edit);

        // These are the stored credentials. A null value simply leaves its field unfilled, so the
        // user types that part by hand.
        String login = app.getLogin();
        String password = app.getPassword();

        ((Button) ViewFinder.find(this, R.id.authorize_btn)).setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override
            public void onClicked(View v) {
                String login = emailEdit.getText().toString();
                if (!isValidLogin(login)) {
                    showMessage(R.string.not_email);
                    // A rejected click calls reset() on this one-shot listener. The successful
                    // branch below starts the login and makes no reset call.
                    reset();
                } else {
                    String passw = passwordEdit.getText().toString();
                    if (!isNotEmpty(passw)) {
                        showMessage(R.string.empty_passw);
                        reset();
                    } else {
                        // The trimmed-free, raw field texts are passed straight through, so
                        // surrounding spaces are kept as the user typed them.
                        UiUtils.startLogin(LoginActivity.this, login, passw, true, true, false);
                    }
                }
            }
        });

        ((TextView) ViewFinder.find(this, R.id.forgot_passw_btn)).setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override
            public void onClicked(View v) {
                RestorePasswordActivity.start(LoginActivity.this);
            }
        });

        // append adds the stored value after any text the field already holds, rather than
        // replacing it.
        if (login != null)
            emailEdit.append(login);

        if (password != null)
            passwordEdit.append(password);

        checkLocation();
    }
}
