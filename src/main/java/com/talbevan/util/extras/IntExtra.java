/*
 * Typed accessor for one int extra under a fixed key in an Intent; get returns the default, 0
 * unless given, when the extra is absent.
 */
package com.talbevan.util.extras;

import android.content.Intent;

public class IntExtra {
    private final String key;
    private final int defaultValue;

    public IntExtra(final String key){
        this(key, 0);
    }

    public IntExtra(final String key, final int defaultValue){
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public int get(final Intent intent){
        return intent.getIntExtra(key, defaultValue);
    }
    
    public void put(final Intent intent, int value){
        intent.putExtra(key, value);
    }
}
