/*
 * Rate-limits a repeated action. The first attempt always succeeds. Later attempts fail while
 * Helper.isThrottled reports that the cooldown since the last success has not run out. Either way,
 * always is called last.
 */
package com.obderen.traderflip.lib;

import android.content.Context;

import com.obderen.traderflip.R;

import java.util.Date;

public class Throttle {
    Date mLastThrottled;
    int mThrottleCooldown;

    public Throttle(int cooldown) {
        mThrottleCooldown = cooldown;
    }
    
    public void attempt(Context context, ThrottleInterface callback) {
        if (mLastThrottled == null) {
            // The timestamp is set before success runs on the first attempt, but after it on later
            // ones.
            mLastThrottled = new Date();
            callback.success();
        }
        else if (Helper.isThrottled(mLastThrottled, mThrottleCooldown)) {
            // toast for being spammy
            if (context != null) {
                Helper.toast(context, R.string.throttled);
            }
            // A rejected attempt leaves mLastThrottled unchanged, so the cooldown keeps counting
            // from the last success.
            callback.error();
        }
        else {
            callback.success();
            mLastThrottled = new Date();
        }
        callback.always();
    }

    public void attempt(ThrottleInterface callback) {
        // Without a context, no toast is shown when an attempt is rejected.
        attempt(null, callback);
    }
}
