/*
 * Caches RecyclingBitmapDrawable values by string key, with maxSize as a byte budget measured by
 * sizeInBytes, and recycles each value when it leaves the cache, whether it is evicted, removed or
 * replaced.
 */
package com.talbevan;

import android.support.v4.util.LruCache;

public class BitmapLruCache extends LruCache<String, RecyclingBitmapDrawable> {
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, RecyclingBitmapDrawable value) {
        return value.sizeInBytes();
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, RecyclingBitmapDrawable oldValue, RecyclingBitmapDrawable newValue) {
        if (oldValue != null) {
            oldValue.recycle();
        }
    }
}
