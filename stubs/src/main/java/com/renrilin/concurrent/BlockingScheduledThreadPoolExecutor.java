// Stand-in for the vendor's concurrency library, written from its callers: a scheduled executor that blocks submitters when full.
package com.renrilin.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A scheduled executor that holds at most queueCapacity tasks beyond those running: submitting more
 * blocks the caller until one ends. An interrupted submitter gets a RejectedExecutionException.
 */
public class BlockingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    private final Semaphore permits;

    public BlockingScheduledThreadPoolExecutor(final int corePoolSize, final int maxPoolSize, final int queueCapacity) {
        super(corePoolSize);
        setMaximumPoolSize(Math.max(corePoolSize, maxPoolSize));
        this.permits = new Semaphore(Math.max(corePoolSize, maxPoolSize) + queueCapacity);
    }

    /** The number of tasks waiting to run. */
    public int getQueueSize() {
        return getQueue().size();
    }

    @Override
    public ScheduledFuture<?> schedule(final Runnable command, final long delay, final TimeUnit unit) {
        acquire();
        try {
            return super.schedule(() -> {
                try {
                    command.run();
                } finally {
                    permits.release();
                }
            }, delay, unit);
        } catch (RuntimeException e) {
            permits.release();
            throw e;
        }
    }

    @Override
    public <V> ScheduledFuture<V> schedule(final Callable<V> callable, final long delay, final TimeUnit unit) {
        acquire();
        try {
            return super.schedule(() -> {
                try {
                    return callable.call();
                } finally {
                    permits.release();
                }
            }, delay, unit);
        } catch (RuntimeException e) {
            permits.release();
            throw e;
        }
    }

    private void acquire() {
        if (isShutdown()) {
            throw new RejectedExecutionException("Executor is shut down");
        }
        try {
            permits.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RejectedExecutionException("Interrupted waiting to submit a task", e);
        }
    }
}
