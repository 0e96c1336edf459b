// Stands in for the in-app billing helper's inventory (com.a.a.a.a.k, Inventory).
package com.a.a.a.a;

import java.util.ArrayList;
import java.util.List;

public class k {
    private final List<l> purchases;

    k(List<l> purchases) {
        this.purchases = new ArrayList<l>(purchases);
    }

    /** The owned purchases of one item type ("inapp" or "subs"). */
    public List<l> userId(String itemType) {
        List<l> result = new ArrayList<l>();
        for (l purchase : purchases) {
            if (itemType.equals(purchase.login())) {
                result.add(purchase);
            }
        }
        return result;
    }
}
