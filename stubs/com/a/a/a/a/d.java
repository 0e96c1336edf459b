// Stands in for the in-app billing helper (com.a.a.a.a.d, the IabHelper). It answers unpaid: setup
// reports billing unavailable unless the device has a store billing service; even then the
// inventory holds no purchase, every purchase flow answers "billing unavailable" with no purchase,
// and nothing is ever paid.
package com.a.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class d {
    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ERROR = 6;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** What the store reports as owned; nothing ever adds to it here. */
    private final List<l> owned = new ArrayList<l>();
    private final Context context;
    private boolean setUp;

    public d(Context context, String base64PublicKey) {
        // The public key is ignored here, where the sample IabHelper keeps it to check purchase
        // signatures.
        this.context = context;
    }

    /** startSetup: billing works only where the device has the store's billing service. */
    public void login(h listener) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(bind, 0);
        if (services == null || services.isEmpty()) {
            listener.login(new j(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        setUp = true;
        listener.login(new j(RESULT_OK, "Setup successful."));
    }

    /** queryInventoryAsync. */
    public void login(i listener) {
        // Before setup, this stub hands the listener an error result, where the sample IabHelper
        // throws IllegalStateException.
        if (!setUp) {
            listener.login(new j(RESULT_ERROR, "Billing helper is not set up."), null);
            return;
        }
        listener.login(new j(RESULT_OK, "Inventory refresh successful."), new k(owned));
    }

    /** dispose. */
    public void login() {
        setUp = false;
    }

    /** launchPurchaseFlow: no store can sell the item, so the listener hears so at once. */
    public void login(Activity activity, String sku, String itemType, int requestCode, g listener, String payload) {
        if (listener != null) {
            listener.login(new j(RESULT_BILLING_UNAVAILABLE, "No store to buy " + sku + " from."), null);
        }
    }

    /** consumeAsync for several purchases. */
    public void login(List<l> purchases, f listener) {
        List<j> results = new ArrayList<j>();
        for (l purchase : purchases) {
            results.add(consume(purchase));
        }
        if (listener != null) {
            listener.login(purchases, results);
        }
    }

    /** consumeAsync for one purchase. */
    public void login(l purchase, e listener) {
        j result = consume(purchase);
        if (listener != null) {
            listener.login(purchase, result);
        }
    }

    /** handleActivityResult: no purchase activity is ever started, so no result is ours. */
    public boolean login(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private j consume(l purchase) {
        // Nothing ever fills owned, so every consume here reports item not owned.
        if (owned.remove(purchase)) {
            return new j(RESULT_OK, "Successful consume of sku " + purchase.registration());
        }
        return new j(RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.registration());
    }
}
