/*
 * Typed accessor for one Parcelable under a fixed key in a Bundle; get returns null when the key
 * is absent.
 */
package com.talbevan.util.extras;

import android.os.Bundle;
import android.os.Parcelable;

public class ParcelableExtra<P extends Parcelable> {
    private final String key;

    public ParcelableExtra(final String key){
        this.key = key;
    }

    public P get(final Bundle data){
        return data.getParcelable(key);
    }
    public void put(final Bundle data, final P value){
        data.putParcelable(key, value);
    }
}
