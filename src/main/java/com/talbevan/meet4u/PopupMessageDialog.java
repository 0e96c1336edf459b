/*
 * Shows a server-sent PopupMessage in a dialog fragment, choosing one of five layouts by type
 * checks made in a fixed order: isOfferwall, isFreePointsAd, isClickerWarsAd, isFreePoints, and
 * otherwise a plain AlertDialog. The message travels in the fragment arguments, so onCreateDialog
 * can build it again from them. One ConfirmDialogListener per dialog handles the yes and no clicks
 * and the dismiss; the four custom layouts also pass it the dialog through setDialog.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.meet4u.server.AdOffer;
import com.talbevan.meet4u.server.PopupMessage;
import com.talbevan.util.extras.SerializableExtra;

public class PopupMessageDialog extends ThemedDialogFragment {

    /**
     * Argument key for the PopupMessage; written by show and read in onCreateDialog.
     */
    private static final SerializableExtra<PopupMessage> MESSAGE_ARG = new SerializableExtra<PopupMessage>("message");

    public static void show(FragmentActivity fragmentActivity, PopupMessage message) {
        PopupMessageDialog dialog = new PopupMessageDialog();

        Bundle args = new Bundle();
        MESSAGE_ARG.put(args, message);
        dialog.setArguments(args);

        // Shown through the support fragment manager, which recreates the dialog from its
        // arguments after a configuration change.
        dialog.show(fragmentActivity.getSupportFragmentManager(), "popupMessageDialog");
    }

    /**
     * Sets the title from the offer's reward and the message from its description through format
     * strings, and loads the offer image by URL; content must contain ad_title, ad_icon and
     * ad_message.
     */
    private void bindOffer(ViewGroup content, AdOffer offer) {
        TextView title = (TextView) content.findViewById(R.id.ad_title);
        title.setText(getResources().getString(R.string.ad_title_format, offer.getReward()));

        ImageView icon = (ImageView) content.findViewById(R.id.ad_icon);
        UiUtils.loadImage(icon, offer.getImageUrl());

        TextView description = (TextView) content.findViewById(R.id.ad_message);
        description.setText(getResources().getString(R.string.ad_message_format, offer.getDescription()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PopupMessage message = MESSAGE_ARG.get(getArguments());
        // The host activity must be a MeetActivity, or this cast throws.
        ConfirmDialogListener listener = new ConfirmDialogListener((MeetActivity) getActivity(), message);

        Dialog dialog;
        if (message.isOfferwall()) {
            dialog = createDialog(savedInstanceState, R.layout.offerwall_ads_dialog);
            listener.setDialog(dialog);

            ViewGroup content = (ViewGroup) dialog.findViewById(R.id.content);
            for (AdOffer offer : message.getOffers()) {
                // Inflated with attachToRoot false so the row gets content's layout params; it is
                // added explicitly below.
                ViewGroup contentItem = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_offerwall_ad_item, content, false);
                // Every offer row gets the id yes_btn and the same listener, so all rows report
                // the same view id.
                contentItem.setId(R.id.yes_btn);
                contentItem.setOnClickListener(listener);

                bindOffer(contentItem, offer);

                content.addView(contentItem);
            }

            // In this layout the no button is always wired; in the free-points layouts it appears
            // only when there is a cancel label.
            dialog.findViewById(R.id.no_btn).setOnClickListener(listener);
            dialog.setOnDismissListener(listener);
        } else if (message.isFreePointsAd()) {
            dialog = createDialog(savedInstanceState, R.layout.free_points_ad_dialog);
            listener.setDialog(dialog);

            TextView textView = (TextView) dialog.findViewById(R.id.message);
            textView.setText(message.getText());

            AdOffer offer = message.getOffer();
            ViewGroup adBtn = (ViewGroup) dialog.findViewById(R.id.yes_btn);

            // Here the yes button itself is the offer view, so bindOffer fills the ad fields
            // inside it.
            bindOffer(adBtn, offer);

            adBtn.setOnClickListener(listener);

            String cancelLabel = message.getCancelLabel();
            // The no button stays hidden unless the message has a non-empty cancel label; then it
            // is shown with that text.
            if (cancelLabel != null && cancelLabel.length() > 0) {
                Button cancel = (Button) dialog.findViewById(R.id.no_btn);
                cancel.setOnClickListener(listener);
                cancel.setVisibility(View.VISIBLE);
                cancel.setText(cancelLabel);
            }
            dialog.setOnDismissListener(listener);
        } else if (message.isClickerWarsAd()) {
            // This branch does not use createDialog; it builds a plain Dialog with its own theme,
            // and savedInstanceState is not used.
            dialog = new Dialog(getActivity(), R.style.Theme_ClickerWarsAdDialog);
            dialog.setContentView(R.layout.clickerwars_ad_dialog);
            listener.setDialog(dialog);

            Button yesBtn = (Button) dialog.findViewById(R.id.yes_btn);
            yesBtn.setText(message.getOkLabel());
            yesBtn.setOnClickListener(listener);

            dialog.findViewById(R.id.no_btn).setOnClickListener(listener);
            dialog.setOnDismissListener(listener);
        } else if (message.isFreePoints()) {
            dialog = createDialog(savedInstanceState, R.layout.free_points_dialog);
            listener.setDialog(dialog);

            TextView textView = (TextView) dialog.findViewById(R.id.message);
            textView.setText(message.getText());

            Button yesBtn = (Button) dialog.findViewById(R.id.yes_btn);
            yesBtn.setText(message.getOkLabel());
            yesBtn.setOnClickListener(listener);

            String cancelLabel = message.getCancelLabel();
            // Same rule as in the free-points ad layout.
            if (cancelLabel != null && cancelLabel.length() > 0) {
                Button cancel = (Button) dialog.findViewById(R.id.no_btn);
                cancel.setOnClickListener(listener);
                cancel.setVisibility(View.VISIBLE);
                cancel.setText(cancelLabel);
            }
            dialog.setOnDismissListener(listener);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message.getText());
            // Here the listener handles the positive click as a DialogInterface.OnClickListener,
            // and setDialog is never called.
            builder.setPositiveButton(message.getOkLabel(), listener);
            String cancelLabel = message.getCancelLabel();
            if (cancelLabel != null && cancelLabel.length() > 0) {
                // With a null listener, the negative button only closes the dialog; the dismiss
                // listener still runs.
                builder.setNegativeButton(cancelLabel, null);
            }

            dialog = builder.create();
            dialog.setOnDismissListener(listener);
        }
        return dialog;
    }
}
