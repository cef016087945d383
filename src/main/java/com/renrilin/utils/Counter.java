package com.renrilin.utils;

import java.util.Arrays;

/**
 * Sums amounts in a rolling window of time buckets and gives the average rate per second over the
 * window.
 */
public class Counter {

    private final long bucketMillis;
    private final long[] sums;
    private final long[] bucketIds;
    private long firstTimestamp = -1;
    private long lastTimestamp = -1;

    public Counter(final long bucketMillis, final int numBuckets) {
        this.bucketMillis = bucketMillis;
        this.sums = new long[numBuckets];
        this.bucketIds = new long[numBuckets];
        Arrays.fill(bucketIds, -1);
    }

    public synchronized void reset() {
        Arrays.fill(sums, 0);
        Arrays.fill(bucketIds, -1);
        firstTimestamp = -1;
        lastTimestamp = -1;
    }

    public synchronized void add(final long amount, final long timestamp) {
        final long id = timestamp / bucketMillis;
        final int i = (int) (id % sums.length);
        if (bucketIds[i] != id) {
            bucketIds[i] = id;
            sums[i] = 0;
        }
        sums[i] += amount;
        if (firstTimestamp < 0) {
            firstTimestamp = timestamp;
        }
        lastTimestamp = Math.max(lastTimestamp, timestamp);
    }

    /** The amount per second over the window up to now, or since the first add when that is later. */
    public synchronized double getAverageRate() {
        if (firstTimestamp < 0) {
            return 0d;
        }
        final long now = Math.max(Time.getNowInMillis(), lastTimestamp);
        final long nowId = now / bucketMillis;
        final long oldestId = nowId - sums.length + 1;
        long total = 0;
        for (int i = 0; i < sums.length; i++) {
            if (bucketIds[i] >= oldestId && bucketIds[i] <= nowId) {
                total += sums[i];
            }
        }
        final long start = Math.max(firstTimestamp, oldestId * bucketMillis);
        final long millis = Math.max(now - start, 1000L);
        return total * 1000d / millis;
    }
}
