/*
 * No-op defaults for all three throttle callbacks, so a subclass overrides only the ones it needs.
 */
package com.obderen.traderflip.lib;

public abstract class ThrottleCallback implements ThrottleInterface {
    public void success() {

    }

    public void error() {

    }

    public void always() {

    }
}
