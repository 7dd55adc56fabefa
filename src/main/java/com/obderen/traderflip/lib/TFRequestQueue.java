/*
 * Builds and starts a Volley request queue. The queue caches to disk under a "traderflip" folder
 * in the app's cache directory and sends requests through an OkHttp-based stack. An add variant
 * tags each request before queueing it. Every call to createRequestQueue builds and starts a new
 * queue. TFGlobal calls it once and keeps the result.
 */
package com.obderen.traderflip.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;


public class TFRequestQueue extends RequestQueue {
    public static final String TAG = "TFRequestQueue";
    private static final String DEFAULT_CACHE_DIR = "traderflip";
    private static TFRequestQueue mInstance;

    public static TFRequestQueue createRequestQueue(Context context) {
        // -1 means no size limit is passed, so DiskBasedCache uses its own default size.
        return createRequestQueue(context, -1);
    }

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @return A started {@link TFRequestQueue} instance.
     */
    public static TFRequestQueue createRequestQueue(Context context, int maxDiskCacheBytes) {
        if (mInstance == null) {
        }

        // Lives under the app's cache directory, so the system may clear it when storage is low.
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);

        try {
            String packageName = context.getPackageName();
            PackageInfo info =
                    context.getPackageManager().getPackageInfo(packageName, 0);
            String userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Network I/O goes through OkHttpStack, with BasicNetwork handling retries and response
        // handling around it.
        Network network = new BasicNetwork(new OkHttpStack());
        TFRequestQueue q = null;
        // Any value of -1 or below uses the default-size cache; 0 or more is taken as the byte
        // limit.
        if (maxDiskCacheBytes <= -1)
        {
            // No maximum size specified
            q = new TFRequestQueue(new DiskBasedCache(cacheDir), network);
        }
        else
        {
            // Disk cache size specified
            q = new TFRequestQueue(new DiskBasedCache(cacheDir, maxDiskCacheBytes), network);
        }

        // Starts the cache and network dispatcher threads; requests added before this would not be
        // processed.
        q.start();

        return q;
    }

    public TFRequestQueue(Cache cache, Network network) {
        super(cache, network);
    }

    public <T> Request<T> add(Request<T> request, String tag) {
        // A null or empty tag falls back to the class TAG, so every request queued here carries a
        // tag that can be used to find it later.
        if (TextUtils.isEmpty(tag)) {
            tag = TAG;
        }

        request.setTag(tag);
        VolleyLog.d("Adding request to queue: %s", request.getUrl());
        return super.add(request);
    }
}
