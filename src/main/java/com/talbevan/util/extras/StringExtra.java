/*
 * Typed accessor for one String extra under a fixed key in an Intent; get returns null when the
 * extra is absent.
 */
package com.talbevan.util.extras;

import android.content.Intent;

public class StringExtra{
    private final String key;

    public StringExtra(final String key){
        this.key = key;
    }

    public String get(final Intent intent){
        return intent.getStringExtra(key);
    }
    
    public void put(final Intent intent, final String value){
        intent.putExtra(key, value);
    }
}
