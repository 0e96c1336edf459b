/*
 * Typed accessor for one long under a fixed key, readable and writable in an Intent's extras or a
 * Bundle; both get methods return the default, 0 unless given, when the key is missing.
 */
package com.talbevan.util.extras;

import android.content.Intent;
import android.os.Bundle;

public class LongExtra {
    private final String key;
    private final long defaultValue;

    public LongExtra(final String key){
        this(key, 0L);
    }

    public LongExtra(final String key, final long defaultValue){
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public long get(final Intent intent){
        return intent.getLongExtra(key, defaultValue);
    }
    public long get(final Bundle data){
        return data.getLong(key, defaultValue);
    }
    public void put(final Intent intent, final long value){
        intent.putExtra(key, value);
    }
    public void put(final Bundle data, final long value){
        data.putLong(key, value);
    }
}
