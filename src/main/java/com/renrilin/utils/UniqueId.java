package com.renrilin.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids unique within this process and, as they grow with the clock, across restarts: the current time
 * in milliseconds shifted left 16 bits, stepped by one for each id taken in the same millisecond.
 */
public class UniqueId {

    private static final AtomicLong LAST = new AtomicLong();

    public static long generateId() {
        final long base = System.currentTimeMillis() << 16;
        return LAST.updateAndGet(prev -> Math.max(prev + 1, base));
    }
}
