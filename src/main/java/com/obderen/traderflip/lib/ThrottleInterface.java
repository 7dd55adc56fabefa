/*
 * Callbacks for Throttle.attempt: success or error once each attempt, then always.
 */
package com.obderen.traderflip.lib;

public interface ThrottleInterface {
    public void success();

    public void error();

    public void always();
}
