/*
 * Checks TOTPCounter's step arithmetic from a start time, the floor rounding before that start,
 * and its refusal of a zero step and a negative time.
 */
package com.obderen.traderflip.activity.totp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TOTPCounterTest {

    @Test
    public void countsWholeStepsFromTheStartTime() {
        TOTPCounter counter = new TOTPCounter(30, 100);
        // With 30-second steps from 100, 129 gives (129-100)/30 = 0.96, so 0, and 130 gives
        // exactly 1.
        assertEquals(0, counter.getValueAtTime(129));
        assertEquals(1, counter.getValueAtTime(130));
        assertEquals(130, counter.getValueStartTime(1));
    }

    @Test
    public void roundsDownBeforeTheStartTime() {
        assertEquals(-1, new TOTPCounter(30, 100).getValueAtTime(99));
        // Floor, not truncation: 69 gives -31/30 = -1.03, so -2, where truncation would give -1.
        assertEquals(-2, new TOTPCounter(30, 100).getValueAtTime(69));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAStepOfZero() {
        new TOTPCounter(0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesANegativeTime() {
        new TOTPCounter(30).getValueAtTime(-1);
    }
}
