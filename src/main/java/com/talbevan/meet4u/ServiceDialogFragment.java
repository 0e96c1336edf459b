/*
 * Shows a dialog listing the purchase options for one ServiceType and carries out the choice.
 * onCreateDialog() fills a ProductListAdapter from the session's items and products, sets a title
 * and header text that depend on the type, and opens a BillingManager. Row buttons come back to
 * onClick(View): a Product goes to the store purchase, while a point-priced item opens a confirm
 * dialog whose yes button lands in onClick(DialogInterface, int). That handler updates the local
 * profile for the type and then orders the service from the server.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talbevan.meet4u.server.BaseItem;
import com.talbevan.meet4u.server.Product;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.ViewFinder;

import java.util.List;

public class ServiceDialogFragment extends ThemedDialogFragment implements DialogInterface.OnClickListener,
        View.OnClickListener {
    private ListView paymentList;
    private ServiceType serviceType;
    /**
     * Set by onClick(View) before the confirm dialog appears and read by onClick(DialogInterface,
     * int), so the confirmation orders the row that opened it.
     */
    private BaseItem selectedItem;
    private BillingManager purchaseHelper;

    /**
     * Nothing is shown while the session has no base items. The service type is set before show()
     * because onCreateDialog() reads it.
     */
    public static void open(FragmentActivity activity, ServiceType serviceType) {
        UserSession session = MeetApp.getInstance().getUserSession();
        if (session.getBaseItems() != null) {
            ServiceDialogFragment fragment = new ServiceDialogFragment();
            fragment.setServiceType(serviceType);
            fragment.show(activity.getSupportFragmentManager(), "payments");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = createDialog(savedInstanceState, R.layout.payments_dialog);
        UserSession session = MeetApp.getInstance().getUserSession();
        SessionState sessionState = MeetApp.getInstance().getSessionState();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        List<BaseItem> baseItems = session.getBaseItems();
        List<Product> products = session.getProducts();
        ProductListAdapter adapter = new ProductListAdapter(this, inflater);
        adapter.setItems(baseItems, products, serviceType);
        TextView title = (TextView) ViewFinder.find(dialog, R.id.title);
        // For the likes service the title depends on the member's gender instead of the type's
        // title resource.
        if (serviceType == ServiceType.VIEW_LIKES_ME_WANT_DATE) {
            boolean isMaleMember = session.getProfile().isMan();
            if (isMaleMember) {
                title.setText(R.string.who_likes_me);
            } else {
                title.setText(R.string.who_likes_me_she);
            }

        } else {
            title.setText(serviceType.getTitleRes());
        }
        View textView = inflater.inflate(R.layout.payment_header, paymentList, false);
        TextView descriptionView = (TextView) textView.findViewById(R.id.text);
        // LOOK_AT_ME prefixes its text with the profile's current bids. The likes service shows
        // the count of new likes when it is above 0, e.g. 3, and a separate empty text otherwise.
        if (serviceType == ServiceType.LOOK_AT_ME) {
            descriptionView.setText(session.getProfile().getLookAtMeBids() +
                    getResources().getString(R.string.look_at_me_text, sessionState.getLookAtMeTopRating()));
        } else if (serviceType == ServiceType.VIEW_LIKES_ME_WANT_DATE) {
            int likes = session.getEncLikesNew();
            descriptionView.setText(likes > 0 ? getResources().getString(R.string.view_likes_me_text, likes)
                    : getResources().getString(R.string.view_likes_me_empty_text));
        } else {
            descriptionView.setText(serviceType.getTextRes());
        }
        paymentList = (ListView) ViewFinder.find(dialog, R.id.list);
        // The header is added before setAdapter(), which older ListView versions require.
        paymentList.addHeaderView(textView);
        paymentList.setAdapter(adapter);
        // A billing helper is created for each dialog and queried at once.
        purchaseHelper = new BillingManager(getActivity());
        purchaseHelper.queryPurchases();
        return dialog;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    @Override
    public void onDestroy() {
        // The billing connection made in onCreateDialog is released with the dialog; a dialog
        // destroyed before it was ever created has none.
        if (purchaseHelper != null) {
            purchaseHelper.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UserSession session = MeetApp.getInstance().getUserSession();
        SessionState sessionState = MeetApp.getInstance().getSessionState();
        // Receives the confirm dialog's yes button. The profile and stale flags are changed before
        // the server order is sent, so the screen reflects the purchase without waiting for the
        // reply.
        Profile profile = session.getProfile();
        if (serviceType == ServiceType.VIEW_GUESTS) {
            profile.setViewGuests(true);
            sessionState.setStale(true);
        } else if (serviceType == ServiceType.VIEW_FAV_ME) {
            profile.setViewWhoFavMe(true);
            sessionState.setStale(true);
        } else if (serviceType == ServiceType.LOOK_AT_ME) {
            profile.ensureLookAtMeBadge();
            // The bids grow by the chosen item's point cost. An open LookAtMeFragment is updated
            // directly; otherwise the look-at-me data is marked stale for a later reload.
            profile.addLookAtMeBids(selectedItem.getCostInPoints());
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.look_at_me_fragment);
            if (fragment instanceof LookAtMeFragment) {
                ((LookAtMeFragment) fragment).setProfile(profile);
            } else {
                sessionState.setLookAtMeStale(true);
            }
        } else if (serviceType == ServiceType.VIEW_LIKES_ME_WANT_DATE) {
            profile.setViewWhoLikesMe(true);
        } else if (serviceType == ServiceType.VIEW_LIKERS) {
            profile.setViewLikers(true);
        }
        // The order uses selectedItem's id, so this handler depends on onClick(View) having stored
        // it.
        MeetApp.getServerApi().orderPaymentService(selectedItem.getItemId(), new ServerCallback((MeetActivity) getActivity()));
        dismiss();
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Product) {
            Product product = (Product) tag;
            // Subscriptions skip the confirm dialog and go straight to the billing helper.
            purchaseHelper.purchaseService(getActivity(), product.getProductId(), true, product.getServiceName(), null);
        } else {
            selectedItem = (BaseItem) v.getTag();
            int orderAmount = selectedItem.getCostInPoints();
            // The confirm dialog is shown only when UiUtils.checkPoints() returns false for
            // this amount. It is the only path to purchaseService.
            if (!UiUtils.checkPoints(getActivity(), orderAmount)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(serviceType.getIconRes());
                if (serviceType == ServiceType.LOOK_AT_ME) {
                    builder.setTitle(getResources().getString(R.string.buy_service_feature_me));
                } else {
                    builder.setTitle(getResources().getString(R.string.buy_service));
                }
                // The confirmation message reuses the tapped button's text, which is the row title
                // built by ProductListAdapter.
                builder.setMessage(((TextView) v).getText());
                // Yes calls back into onClick(DialogInterface, int); No just closes.
                builder.setPositiveButton(R.string.yes, this);
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            }
        }
    }

}
