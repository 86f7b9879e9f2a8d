/*
 * Measures wall-clock time by subtracting a start time, taken at construction or on restart, from
 * System.currentTimeMillis().
 */
package com.lanviza.util;

import java.util.concurrent.TimeUnit;

/**
 * A simple stopwatch class. Timing obtains from {@link System#currentTimeMillis()}.
 */
public final class Stopwatch {
    private long startTimeMillis;

    private static Stopwatch create() {
        return new Stopwatch();
    }

    private Stopwatch() {
        startTimeMillis = System.currentTimeMillis();
    }

    private Stopwatch restart() {
        startTimeMillis = System.currentTimeMillis();
        return this;
    }

    private long elapsedMillis() {
        return System.currentTimeMillis() - startTimeMillis;
    }

    /**
     * TimeUnit.convert truncates, so 1999 elapsed milliseconds read as 1 in SECONDS.
     */
    private long elapsed(TimeUnit desiredUnit) {
        return desiredUnit.convert(System.currentTimeMillis() - startTimeMillis,
                TimeUnit.MILLISECONDS);
    }
}
