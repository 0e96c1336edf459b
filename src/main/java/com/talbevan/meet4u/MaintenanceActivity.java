/*
 * Shows a maintenance message, by default R.string.under_maintenance, together with a reconnect
 * button. Reconnect retries login with whatever credentials are stored, checking them in the same
 * order as the splash screen, and otherwise falls back to LogRegActivity. Back also opens
 * LogRegActivity and closes this screen.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talbevan.OneShotClickListener;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.IntExtra;

public class MaintenanceActivity extends MeetActivity {
    /**
     * The second argument, R.string.under_maintenance, is given as this extra's default message.
     */
    private static final IntExtra messageExtra = new IntExtra("msgResId", R.string.under_maintenance);

    public MaintenanceActivity() {
        super(false);
    }

    public static void start(Context context, int messageResId) {
        Intent intent = new Intent(context, MaintenanceActivity.class);
        messageExtra.put(intent, messageResId);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int messageResId = messageExtra.get(getIntent());

        setContentView(R.layout.maintenance_activity);
        Button reconnectButton = (Button) ViewFinder.find(this, R.id.reconnect);
        reconnectButton.setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override
            public void onClicked(View v) {
                reconnect();
            }
        });

        TextView messageTextView = (TextView) ViewFinder.find(this, R.id.message);
        messageTextView.setText(messageResId);
    }

    final void reconnect() {
        // Uses the same checks as LogoActivity.routeNext but has no loginStarted guard. This
        // screen only finishes in the fallback branch, so it stays open while either login starts.
        boolean loggedIn = app.isFbLogin();
        String savedLogin = app.getLogin();
        String savedPassword = app.getPassword();

        if (loggedIn) {
            UiUtils.startLogin(this, true, true, false);
        } else if (savedLogin != null && savedPassword != null) {
            UiUtils.startLogin(this, savedLogin, savedPassword, true, true, false);
        } else {
            LogRegActivity.start(this, false);
            finish();
        }
    }

    @Override public void onBackAction() {
        // Back does not return to earlier screens. It goes to LogRegActivity without a logout and
        // finishes this activity.
        LogRegActivity.start(this, false);
        finish();
    }
}
