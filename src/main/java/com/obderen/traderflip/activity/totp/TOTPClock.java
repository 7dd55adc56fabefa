package com.obderen.traderflip.activity.totp;

import android.content.Context;

/**
 * The clock time-based codes are computed from.
 */
public class TOTPClock {

    public TOTPClock(Context context) {
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
