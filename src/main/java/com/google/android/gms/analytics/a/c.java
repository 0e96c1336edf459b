/*
 * Builds a map of product fields through chained setters, each of which stores its value under a
 * fixed short key. abstract_ then returns a copy of every entry with a caller-given prefix added
 * to each key.
 */
package com.google.android.gms.analytics.a;

import com.google.android.gms.common.internal.ar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class c {
    Map<String, String> login;

    public c() {
        this.login = new HashMap();
    }

    public Map<String, String> abstract_(String keyPrefix) {
        HashMap result = new HashMap();
        Iterator iterator = login.entrySet().iterator();
        while(iterator.hasNext()) {
            Object entry = iterator.next();
            // With prefix "pr1" and id "42", the key "id" becomes "pr1id" mapped to "42"; the
            // stored map is not changed.
            result.put(keyPrefix + ((String)((Entry)entry).getKey()), ((Entry)entry).getValue());
        }
        return result;
    }

    public c contactId(String position) {
        // Unlike a, position is a String here and is stored unconverted.
        this.login("ps", position);
        return this;
    }

    public c login(String productId) {
        this.login("id", productId);
        return this;
    }

    /**
     * Every setter goes through here. The name is checked before storing, values go in unchecked,
     * and a repeated key overwrites its earlier value.
     */
    void login(String name, String value) {
        ar.checkNotNull(name, "Name should be non-null");
        this.login.put(name, value);
    }

    public c registration(String currency) {
        this.login("cr", currency);
        return this;
    }

    public c userId(String productName) {
        this.login("nm", productName);
        return this;
    }
}
