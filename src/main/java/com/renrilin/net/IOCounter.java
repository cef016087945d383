package com.renrilin.net;

/**
 * Bytes read and written over a channel, with their current and average rates.
 */
public class IOCounter {

    /**
     * A byte count with its rate over the last second and its average rate since creation.
     */
    public static class RateCounter {
        private final long createdNanos = System.nanoTime();
        private long total;
        private long windowStartNanos = createdNanos;
        private long windowBytes;
        private double lastRate;

        public synchronized void add(long bytes) {
            roll(System.nanoTime());
            total += bytes;
            windowBytes += bytes;
        }

        private void roll(long now) {
            long elapsed = now - windowStartNanos;
            if (elapsed >= 1_000_000_000L) {
                lastRate = windowBytes * 1e9 / elapsed;
                windowBytes = 0;
                windowStartNanos = now;
            }
        }

        /**
         * Bytes per second over the last full second; 0 once nothing has moved for a second.
         */
        public synchronized double getRate() {
            long now = System.nanoTime();
            roll(now);
            return now - windowStartNanos >= 2_000_000_000L ? 0.0 : lastRate;
        }

        public synchronized double getAverageRate() {
            long elapsed = System.nanoTime() - createdNanos;
            return elapsed <= 0 ? 0.0 : total * 1e9 / elapsed;
        }
    }

    private final RateCounter readCounter = new RateCounter();
    private final RateCounter writeCounter = new RateCounter();

    public RateCounter getReadCounter() {
        return readCounter;
    }

    public RateCounter getWriteCounter() {
        return writeCounter;
    }
}
