/*
 * Shows a no-internet alert and handles its buttons. With settings enabled it asks yes/no: yes
 * opens the Wi-Fi settings, no goes to LogRegActivity. Otherwise it shows a warning whose only
 * button is OK, which also goes to LogRegActivity. In both cases that redirect is skipped if the
 * current activity already is LogRegActivity.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public class NoInternetDialogListener implements DialogInterface.OnClickListener {

    private MeetActivity activity;
    /**
     * Selects which of the two dialogs showDialog builds.
     */
    private boolean withSettings;

    public NoInternetDialogListener(MeetActivity activity, boolean withSettings) {
        this.activity = activity;
        this.withSettings = withSettings;
    }

    public void showDialog() {
        if (withSettings) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.no_internet_title);
            builder.setMessage(R.string.no_internet);

            builder.setPositiveButton(R.string.yes, this);
            builder.setNegativeButton(R.string.no, this);

            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.no_internet_title);
            builder.setMessage(R.string.no_internet_warn);

            builder.setNeutralButton(android.R.string.ok, this);
            // Without cancel the OK button is the only way to close it, so onClick always runs.
            builder.setCancelable(false);

            builder.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            Intent intent;
            // On Ice Cream Sandwich and later the Wi-Fi settings screen opens; older devices open
            // the general wireless settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            } else {
                intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            }

            activity.startActivity(intent);
        } else {
            // Covers both the negative and the neutral button.
            if (!(activity instanceof LogRegActivity)) {
                LogRegActivity.start(activity, false);
            }
        }
    }
}
