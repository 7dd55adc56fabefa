/*
 * Holds one shared set of networking objects for the app: a Volley request queue, an image loader
 * backed by an LRU bitmap cache, and shortcuts to the config and user singletons. getInstance
 * builds the instance on its first call from that call's context. Later calls return the same
 * instance and ignore their argument. The constructor stores the application context in a static
 * field before building the queue and loader, because both read it.
 */
package com.obderen.traderflip.lib;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public class TFGlobal {
    private static final String TAG = TFGlobal.class.getSimpleName();

    private static TFGlobal sInstance = null;
    private static Context mContext = null;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private TFGlobal(Context context) {
        // Keeping the application context rather than an activity means the long-lived singleton
        // does not hold on to a screen; getRequestQueue reads this field, so it must be set first.
        mContext = context.getApplicationContext();
        // Creates and starts the queue through the lazy getter, so mRequestQueue is non-null
        // before the image loader is built on top of it.
        mRequestQueue = getRequestQueue();

        Log.d(TAG, "Creating and setting up image loader");
        mImageLoader = new ImageLoader(mRequestQueue,
                    new LRUBitmapCache(LRUBitmapCache.getCacheSize(mContext)));
    }

    public static TFGlobal getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TFGlobal(context);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = TFRequestQueue.createRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    public TFConfig getConfig() {
        return TFConfig.getInstance(mContext);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public TFUser getUser() {
        return TFUser.getInstance(mContext);
    }
}
