/*
 * Application class built on MultiDexApplication that only logs a debug line when the app process
 * creates it.
 */
package com.obderen.traderflip.lib;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

public class TFApp extends MultiDexApplication {

    private static final String TAG = "TFApp";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate application");
    }
}
