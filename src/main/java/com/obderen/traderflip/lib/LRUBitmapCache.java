package com.obderen.traderflip.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of the image loader's bitmaps, bounded by their size in bytes.
 */
public class LRUBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LRUBitmapCache(int maxSizeBytes) {
        super(maxSizeBytes);
    }

    /**
     * Room for three screens of full-colour pixels.
     */
    public static int getCacheSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels * metrics.heightPixels * 4 * 3;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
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
