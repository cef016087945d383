package com.renrilin.utils;

/**
 * Measures elapsed milliseconds from the monotonic clock. A new stopwatch is running; stop() freezes
 * the elapsed time and reset() starts it again from zero.
 */
public class Stopwatch implements Cloneable {

    private long startNanos;
    private long stopNanos = -1;

    public Stopwatch() {
        this.startNanos = System.nanoTime();
    }

    /** @return the elapsed milliseconds before the reset */
    public synchronized long reset() {
        final long elapsed = getElapsed();
        startNanos = System.nanoTime();
        stopNanos = -1;
        return elapsed;
    }

    /** @return the elapsed milliseconds at the stop */
    public synchronized long stop() {
        if (stopNanos < 0) {
            stopNanos = System.nanoTime();
        }
        return getElapsed();
    }

    public synchronized long getElapsed() {
        final long end = stopNanos < 0 ? System.nanoTime() : stopNanos;
        return (end - startNanos) / 1_000_000L;
    }

    public long getElapsedInSeconds() {
        return getElapsed() / 1000L;
    }

    @Override
    public synchronized Stopwatch clone() {
        try {
            return (Stopwatch) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return Time.getLoggingElapsedTimeShortString(getElapsed());
    }
}
