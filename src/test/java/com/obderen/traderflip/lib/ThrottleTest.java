/*
 * Checks that Throttle reports error for an attempt inside the window after an accepted one, and
 * success once the window has passed.
 */
package com.obderen.traderflip.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ThrottleTest {

    private static String attempt(Throttle throttle) {
        // Each callback appends its own name, and the string is read right after attempt returns,
        // so the test expects the callback to run before that.
        final StringBuilder outcome = new StringBuilder();
        throttle.attempt(new ThrottleCallback() {
            @Override
            public void success() {
                outcome.append("success");
            }

            @Override
            public void error() {
                outcome.append("error");
            }
        });
        return outcome.toString();
    }

    @Test
    public void refusesASecondAttemptInsideItsWindow() {
        Throttle throttle = new Throttle(60 * 1000);
        assertEquals("success", attempt(throttle));
        assertEquals("error", attempt(throttle));
    }

    @Test
    public void passesAgainOnceTheWindowIsOver() throws InterruptedException {
        Throttle throttle = new Throttle(50);
        attempt(throttle);
        // Sleeps 60 ms, past the 50 ms window.
        Thread.sleep(60);
        assertEquals("success", attempt(throttle));
    }
}
