/*
 * Collects string values under fixed short keys in a HashMap; each public setter stores through
 * login(name, value) and returns this. Numbers are turned into text before they are stored, and
 * custom metrics and dimensions take their keys from ba. continue_ copies the whole map with a
 * prefix added to each key and leaves the stored map as it was.
 */
package com.google.android.gms.analytics.a;

import com.google.android.gms.analytics.ba;
import com.google.android.gms.common.internal.ar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Each setter stores a string under a fixed key and returns this for chaining. Setting the same
 * key again replaces the earlier value.
 */
public class a {
    /**
     * Package-private, so code in the same package can read or change the map directly, without
     * the name check in login(name, value).
     */
    Map<String, String> login;

    public a() {
        // Built per instance, so two builders never share entries.
        this.login = new HashMap();
    }

    public a setVariant(String variant) {
        this.login("va", variant);
        return this;
    }

    public a setCategory(String category) {
        this.login("ca", category);
        return this;
    }

    /**
     * Returns a new map, so changes to it leave login untouched. Each key gets the prefix, e.g.
     * "x" with "nm" gives "xnm". The order follows the HashMap and is unspecified.
     */
    public Map<String, String> continue_(String keyPrefix) {
        HashMap result = new HashMap();
        Iterator iterator = login.entrySet().iterator();
        while(iterator.hasNext()) {
            Object entry = iterator.next();
            // Keys are cast to String before the prefix is added; a null prefix becomes the text
            // "null", e.g. "nullnm".
            result.put(keyPrefix + ((String)((Entry)entry).getKey()), ((Entry)entry).getValue());
        }
        return result;
    }

    public a setCouponCode(String couponCode) {
        this.login("cc", couponCode);
        return this;
    }

    /**
     * Stored as text, e.g. 12.5 becomes "12.5".
     */
    public a setPrice(double price) {
        // Double.toString switches to exponent form at 10^7, so 10000000.0 is stored as "1.0E7".
        this.login("pr", Double.toString(price));
        return this;
    }

    public a setPosition(int position) {
        this.login("ps", Integer.toString(position));
        return this;
    }

    public a setCustomMetric(int ordinal, int metric) {
        // The key comes from ba.id, while setCustomDimension below takes ba.abstract_.
        this.login(ba.id(ordinal), Integer.toString(metric));
        return this;
    }

    public a setCustomDimension(int ordinal, String dimension) {
        this.login(ba.abstract_(ordinal), dimension);
        return this;
    }

    public a setId(String productId) {
        this.login("id", productId);
        return this;
    }

    void login(String name, String value) {
        // Only the name is checked, and the value is stored as given, null included.
        ar.checkNotNull(name, "Name should be non-null");
        this.login.put(name, value);
    }

    public a setQuantity(int quantity) {
        // Stored as decimal text, e.g. 2 becomes "2".
        this.login("qt", Integer.toString(quantity));
        return this;
    }

    public a setBrand(String brand) {
        this.login("br", brand);
        return this;
    }

    public a setName(String productName) {
        this.login("nm", productName);
        return this;
    }
}
