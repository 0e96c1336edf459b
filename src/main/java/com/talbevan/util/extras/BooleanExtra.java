/*
 * Typed accessor for one boolean under a fixed key in an Intent's extras or a Bundle; reads return
 * the default, false unless given, when the key is missing.
 */
package com.talbevan.util.extras;

import android.content.Intent;
import android.os.Bundle;

public class BooleanExtra {
    private final String key;
    private final boolean defaultValue;

    public BooleanExtra(final String key){
        this(key, false);
    }

    public BooleanExtra(final String key, final boolean defaultValue){
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey(){
        return key;
    }
    public void put(final Intent intent, final boolean value){
        intent.putExtra(key, value);
    }
    public void put(final Bundle data, final boolean value){
        data.putBoolean(key, value);
    }
    /**
     * A value stored under the key with another type also yields the default.
     */
    public boolean get(final Intent intent){
        return intent.getBooleanExtra(key, defaultValue);
    }
    public boolean get(final Bundle data){
        return data.getBoolean(key, defaultValue);
    }
}
