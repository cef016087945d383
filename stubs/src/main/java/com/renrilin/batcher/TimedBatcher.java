// Stand-in for the vendor's batcher library, written from its callers: gathers items into batches by size, count and time.
package com.renrilin.batcher;

import java.util.concurrent.TimeUnit;

import com.renrilin.concurrent.BlockingScheduledThreadPoolExecutor;
import com.renrilin.queue.ISized;

/**
 * Gathers added items into a batch that is handed to the callback on the executor once it reaches
 * the maximum size or number of items, or when the maximum delay since its first item has passed.
 * The executor blocks add() while it holds as many batches as it may.
 */
public class TimedBatcher<T extends ISized> {

    public interface BatchCallback<T> {
        void onBatchReady(IBatch<T> batch);
    }

    private final int maxBatchNumItems;
    private final long maxBatchDelayMillis;
    private final RelativeSizedBatchFactory batchFactory;
    private final BlockingScheduledThreadPoolExecutor executor;
    private final BatchCallback<T> callback;
    private volatile int maxBatchSize;
    private IBatch<T> batch;

    public TimedBatcher(final int maxBatchSize, final int maxBatchNumItems, final long maxBatchDelayMillis,
                        final RelativeSizedBatchFactory batchFactory, final BlockingScheduledThreadPoolExecutor executor,
                        final BatchCallback<T> callback) {
        this.maxBatchSize = maxBatchSize;
        this.maxBatchNumItems = maxBatchNumItems;
        this.maxBatchDelayMillis = maxBatchDelayMillis;
        this.batchFactory = batchFactory;
        this.executor = executor;
        this.callback = callback;
    }

    public void setMaxBatchSize(final int maxBatchSize) {
        this.maxBatchSize = maxBatchSize;
    }

    public void add(final T item) {
        IBatch<T> started = null;
        IBatch<T> full = null;
        synchronized (this) {
            if (batch == null) {
                batch = batchFactory.newBatch();
                started = batch;
            }
            batch.add(item);
            if (batch.size() >= maxBatchSize || batch.numItems() >= maxBatchNumItems) {
                full = batch;
                batch = null;
            }
        }
        // Outside the lock: both calls may wait for room on the executor, whose timer tasks take the lock.
        if (full != null) {
            final IBatch<T> ready = full;
            executor.execute(() -> callback.onBatchReady(ready));
        } else if (started != null) {
            final IBatch<T> timed = started;
            executor.schedule(() -> flush(timed), maxBatchDelayMillis, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs on the executor when the delay of the given batch is over; a batch already handed on is left alone. */
    private void flush(final IBatch<T> timedBatch) {
        synchronized (this) {
            if (batch != timedBatch) {
                return;
            }
            batch = null;
        }
        callback.onBatchReady(timedBatch);
    }

    @Override
    public synchronized String toString() {
        return "TimedBatcher[maxBatchSize=" + maxBatchSize + ", maxBatchNumItems=" + maxBatchNumItems
                + ", maxBatchDelayMillis=" + maxBatchDelayMillis + ", batch=" + batch + "]";
    }
}
