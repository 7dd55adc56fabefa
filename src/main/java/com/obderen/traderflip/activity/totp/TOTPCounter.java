package com.obderen.traderflip.activity.totp;

/**
 *  Class used by implementations of the TOTP Algorithm
 *  
 * <p>This holds the startTime and timeSteps for the TOTP Algorithm
 * 
 */
public class TOTPCounter {
    private final long mTimeStep;
    private final long mStartTime;

    /**
     * Counter with start time zero and the given time step.
     *
     * @param timeStep time step.
     */
    public TOTPCounter(long timeStep) {
        this(timeStep, 0);
    }

    /**
     * Counter with the given start time and time step.
     *
     * @param timeStep time step.
     * @param startTime start moment for the counter.
     */
    public TOTPCounter(long timeStep, long startTime) {
        // A zero step would divide by zero in getValueAtTime, so only steps of 1 or more are
        // accepted.
        if (timeStep < 1) {
            throw new IllegalArgumentException("Time step must be positive: " + timeStep);
        }
        // Start time may be zero but never negative.
        assertValidTime(startTime);
        mTimeStep = timeStep;
        mStartTime = startTime;
    }

    /**
     * Returns the time step for the counter.
     *
     * @return time step for the counter.
     */
    public long getTimeStep() {
        return mTimeStep;
    }

    /**
     * Returns the start time of this counter.
     *
     * @return the moment at which counter value #0 starts
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Returns the counter value at the specified moment.
     *
     * @param time the moment for which the counter value needs to be calculated.
     * @return counter value for the specified moment
     */
    public long getValueAtTime(long time) {
        assertValidTime(time);
        long timeSinceStartTime = time - mStartTime;
        // The difference is negative only when time is before the start time, since both are
        // checked to be non-negative.
        if (timeSinceStartTime >= 0) {
            return timeSinceStartTime / mTimeStep;
        } else {
            // Division of negative integers rounds up, but we need round down
            return (timeSinceStartTime - (mTimeStep - 1)) / mTimeStep;
        }
    }

    /**
     * Returns the time when the specified counter value starts.
     *
     * @param value counter value
     * @return the moment at which the given counter value starts
     */
    public long getValueStartTime(long value) {
        // Inverse of getValueAtTime: with step 30 and start 0, value 3 starts at 90.
        return mStartTime + mTimeStep * value;
    }

    /**
     * Zero is allowed; only negative moments are rejected.
     */
    private static void assertValidTime(long time) {
        if (time < 0) {
            throw new IllegalArgumentException("Negative time: " + time);
        }
    }
}
