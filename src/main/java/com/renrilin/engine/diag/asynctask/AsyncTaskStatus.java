package com.renrilin.engine.diag.asynctask;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.GuardedBy;

/**
 * Records information about the state of an async task and its running status.
 * A task is expected to run within a configured amount of time. If left to run for too long, it is assumed that
 * something has gone wrong, and the task state is marked as expired.
 *
 * Usage:
 * When a task begins, an instance of AsyncTaskStatus should be created (via the AsyncTaskTrackingService class).
 * The AsyncTaskStatus should be handed off to somewhere within the task so that it can also use the incrementTaskCount().
 * Each individual runnable of the task should call finishTask().  Once finished, the state will correctly
 * be set to AsyncTaskState.COMPLETED.
 *
 * AsyncTaskStatus is a thread safe.
 *
 */
public class AsyncTaskStatus {
    private static final Logger log = LoggerFactory.getLogger(AsyncTaskStatus.class);
    /**
     * This id is the key the tracking service caches this status under.
     */
    private final long taskId = UniqueId.generateId();
    /**
     * Starts at 1 for the runnable that creates the status. Each incrementTaskCount adds one and
     * each finishTask removes one.
     */
    private final AtomicLong taskCount = new AtomicLong(1);
    private final long startTime;
    private final ScheduledFuture<?> expirationFuture;
    private final EventBus engineEventBus;

    @GuardedBy("this")
    AsyncTaskState taskState = AsyncTaskState.STARTED;

    /**
     * Constructs a new AsyncTaskStatus.
     *
     * @param engineEventBus - EventBus where AsyncTaskTransition events will be announced
     * @param expirationExecutor - The executor that will be used to run the expiration task.
     * @param taskTimeoutMs - the amount of time (in ms) task is expected to run.  If the task doesn't finish in this amount of time, it will be expired.
     */
    public AsyncTaskStatus(EventBus engineEventBus, ScheduledExecutorService expirationExecutor, long taskTimeoutMs) {
        this.engineEventBus = engineEventBus;
        this.startTime = Time.getNowInMillis();
        // The expiry timer starts at construction, so the timeout counts from creation. If the
        // count has not reached 0 by then, doExpire marks the task EXPIRED.
        expirationFuture = expirationExecutor.schedule(new ExpirationRunnable(), taskTimeoutMs, TimeUnit.MILLISECONDS);
        if (log.isTraceEnabled()) {
            // The exception only carries a stack trace so the trace log shows the caller. It is
            // never thrown.
            DebugRuntimeException e = new DebugRuntimeException("");
            log.trace("Created AsyncTaskStatus task={}", e, this.toString());
        }
    }

    public long getTaskId() {
        return taskId;
    }

    public long getStartTime() {
        return startTime;
    }

    public synchronized AsyncTaskState getTaskState() {
        return taskState;
    }

    /**
     * Increments the runnable count. This should be called if a new runnables or task is spawned.
     *
     * The increment must happen before the spawning runnable calls finishTask(); otherwise the count
     * can reach 0 and the task be marked COMPLETED while spawned work is still pending:
     * <pre>
     * public void run() {
     *     task.incrementTaskCount();
     *     runOnThreadPool(new RunnableB());
     *     task.finishTask();  // must come after incrementing the count.
     * }
     * </pre>
     */
    public synchronized void incrementTaskCount() {
        taskCount.incrementAndGet();
        if (log.isTraceEnabled()) {
            DebugRuntimeException e = new DebugRuntimeException("");
            log.trace("Incremented task count for task={}", e, this);
        }
    }

    /**
     * Decrements the task count.
     * If the count hits 0, then the monitor is marked as COMPLETED.
     *
     * @return AsyncTaskState of task
     */
    public synchronized AsyncTaskState finishTask() {
        AsyncTaskState oldState = taskState;
        if (log.isTraceEnabled()) {
            DebugRuntimeException e = new DebugRuntimeException("");
            log.trace("Decrementing task count for task={}", e, this);
        }

        // Once expired, further finishes neither decrement the count nor change the state.
        if (taskState == AsyncTaskState.EXPIRED) {
            // task has expired, finish is a noop.
            log.debug("Task state already expired, task={}", this);
            return AsyncTaskState.EXPIRED;
        }

        // Example: the count starts at 1 and one increment makes it 2. The first finish leaves 1,
        // and the second reaches 0 and completes.
        long currentTaskCount = taskCount.decrementAndGet();

        if (currentTaskCount <= 0) {
            // cancel(false) lets an expiry already in progress run to its end. Because doExpire
            // shares this lock, it then sees a non-STARTED state and does nothing.
            expirationFuture.cancel(false);
            taskState = AsyncTaskState.COMPLETED;
            AsyncTaskTransitionEvent event = new AsyncTaskTransitionEvent(taskId, oldState, AsyncTaskState.COMPLETED);
            // Guava's EventBus delivers on the posting thread by default, so subscribers run while
            // this lock is held.
            engineEventBus.post(event);
            if (currentTaskCount == 0) {
                // normal task completion.
                log.debug("AsyncTaskStatus completed task={}", this);
            } else {
                // should never happen, but handling states gracefully.
                log.info("AsyncTaskStatus completed with negative taskCount task={}", this);
            }
        }
        return taskState;
    }

    /**
     * Marks the task state as expired, if it is still running.
     */
    synchronized void doExpire() {
        log.debug("Expiring task id={} oldState={} newState={}", taskId, taskState, AsyncTaskState.EXPIRED);
        // A task that completed before the timer fired keeps COMPLETED.
        if (taskState == AsyncTaskState.STARTED) {
            taskState = AsyncTaskState.EXPIRED;
            AsyncTaskTransitionEvent event = new AsyncTaskTransitionEvent(taskId, AsyncTaskState.STARTED,
                    AsyncTaskState.EXPIRED);
            engineEventBus.post(event);
        } else {
            log.trace("Not expiring task={}", this);
        }
    }

    /**
     * This is an inner class, so the scheduled runnable keeps this status reachable until the
     * timer fires or is cancelled.
     */
    class ExpirationRunnable implements Runnable {
        @Override
        public void run() {
            AsyncTaskStatus.this.doExpire();
        }
    }

    @Override
    public String toString() {
        return "AsyncTaskStatus [taskId=" + taskId + ", taskCount=" + taskCount + ", taskState=" + taskState
                + ", startTime=" + startTime + "]";
    }
}
