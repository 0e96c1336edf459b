/*
 * Asks for a ten-digit phone number in a dialog, prefilled from an optional value, and passes it
 * to the ResponseListener only when it matches. show must run before any click, since it creates
 * the dialog and every view field, and each call builds a fresh dialog. Confirming with a bad
 * entry leaves the dialog open and shows an error; cancel dismisses without calling the listener.
 */
package com.talbevan.meet4u;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class PhoneInputDialog implements View.OnClickListener {

    private final ResponseListener listener;
    private Dialog dialog;
    private EditText numberEdit;
    private Button confirmButton;
    private Button cancelButton;
    private TextView errorView;

    public PhoneInputDialog(ResponseListener listener) {
        this.listener = listener;
    }

    public void show(Context context, String preselect) {
        dialog = new Dialog(context, R.style.Theme_AudioDialog);
        dialog.setContentView(R.layout.input_dialog);

        numberEdit = (EditText) dialog.findViewById(R.id.number_edit);
        if (!TextUtils.isEmpty(preselect)) {
            int length = preselect.length();
            // keep only the last 10 digits
            if (length > 10) {
                preselect = preselect.substring(length - 10);
            }
            // append leaves the cursor after the text; for example, a 12-character preselect is
            // cut to its last 10 characters before this.
            numberEdit.append(preselect);
        }

        errorView = (TextView) dialog.findViewById(R.id.error);

        confirmButton = (Button) dialog.findViewById(R.id.yes);
        confirmButton.setOnClickListener(this);

        cancelButton = (Button) dialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            String number = numberEdit.getText().toString();
            // Exactly ten digits and nothing else, so spaces, dashes or a leading plus fail.
            if (!number.matches("^\\d{10}$")) {
                errorView.setText(R.string.not_valid_phone);
            } else {
                InputMethodManager imm = (InputMethodManager) numberEdit.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden while numberEdit is still attached, and the listener is
                // called only after the dialog is dismissed.
                imm.hideSoftInputFromWindow(numberEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();
                listener.onResult(number);
            }
        } else if (v == cancelButton) {
            dialog.dismiss();
        }
    }
}
