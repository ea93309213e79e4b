/*
 * Memory cache for Volley's ImageLoader, keyed by URL, whose limit is counted in bitmap bytes
 * rather than in entries.
 */
package com.welvatix;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's image memory cache: bitmaps up to maxSize bytes, least recently used out first.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruImageCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Byte size is the entry's weight: a 100×100 ARGB_8888 bitmap counts 40,000 toward
        // maxSize.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
