/*
 * Typed accessor for one Serializable under a fixed key in an Intent or a Bundle; get casts
 * unchecked to S, so a value of another type fails where the caller uses it, and a missing key
 * gives null.
 */
package com.talbevan.util.extras;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

@SuppressWarnings("unchecked")
public class SerializableExtra<S extends Serializable> {
    private final String key;

    public SerializableExtra(final String key){
        this.key = key;
    }

    public S get(final Intent intent){
        return (S)intent.getSerializableExtra(key);
    }
    public S get(final Bundle data){
        return (S)data.getSerializable(key);
    }
    public void put(final Intent intent, final S value){
        intent.putExtra(key, value);
    }
    public void put(final Bundle data, final S value){
        data.putSerializable(key, value);
    }
}
