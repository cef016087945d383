/*
 * Skeleton for a handler that accepts send tasks from callers and holds them in a size-bounded
 * blocking queue. A single worker thread moves them into a timed batcher, whose callback, supplied
 * by the subclass, delivers each batch. Subclasses provide the limits, thread naming, the worker
 * and the callback, and must call init() once their own fields are set. tearDown runs only once;
 * the atomic flag it sets also ends the retry loop in addTask. Each handler takes a distinct id
 * from a static counter, and that id appears in its thread names.
 */
package com.renrilin.engine.v3.send;

import com.renrilin.batcher.RelativeSizedBatchFactory;
import com.renrilin.batcher.TimedBatcher;
import com.renrilin.concurrent.BlockingRelativeSizedQueue;
import com.renrilin.concurrent.BlockingScheduledThreadPoolExecutor;
import com.renrilin.engine.v3.datapipe.ADataPipeTransaction;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.messages.AbstractSendTask;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.queue.BlockingQueueWorker;
import com.renrilin.queue.RelativeSizedQueue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractTaskHandler {
    private static Logger log = LoggerFactory.getLogger(AbstractTaskHandler.class, "V3E::");
    /**
     * Shared by all handlers, so every instance gets its own id whatever its subclass.
     */
    private static final AtomicLong handlerId = new AtomicLong(0);

    protected RelativeSizedQueue<AbstractSendTask> queue;
    protected BlockingQueueWorker<AbstractSendTask> worker;
    TimedBatcher<AbstractSendTask> batcher;
    BlockingScheduledThreadPoolExecutor batcherExecutor;
    protected ITaskHandlerStatsLogger stats;
    /**
     * Set only by tearDown. addTask polls it to stop retrying, and batch callbacks read it through
     * isTearDownRequested.
     */
    final AtomicBoolean tearDownRequested = new AtomicBoolean(false);
    private final AgentEventBus<IV3EngineEvent> engineEventBus;
    protected final long id = handlerId.getAndIncrement();

    AbstractTaskHandler(AgentEventBus<IV3EngineEvent> engineEventBus) {
        this.engineEventBus = engineEventBus;
    }

    /**
     * The order of these steps matters. Stats must exist before the batch callback and worker
     * receive them. The batcher is given batcherExecutor. The worker receives the queue, batcher
     * and stats fields. Moving any step earlier would hand nulls to later ones. The worker starts
     * last, once everything it uses exists.
     */
    protected void init() {
        this.stats = new SendTaskHandlerStatsLogger(this.identifier(), this.maxQueueSize());
        this.queue = buildQueue();
        this.batcherExecutor = initBlockingScheduledThreadPoolExecutor(id);
        this.batcher = buildBatcher();
        this.worker = initQueueWorker(id);
        worker.start();
    }

    /**
     * Registers this handler's subscriber methods on the engine bus; tearDown unregisters them.
     */
    public void initEventBus() {
        engineEventBus.register(this);
    }

    public void tearDown() {
        // compareAndSet lets only the first caller run the shutdown; later or concurrent calls
        // only log. Queued tasks are cleared before the worker stops, so the worker does not hand
        // them to the batcher.
        if (tearDownRequested.compareAndSet(false, true)) {
            log.info("tearDown start {}", this);
            engineEventBus.unregister(this);
            queue.clear();
            worker.stop();
            batcherExecutor.shutdownNow();
            log.debug("tearDown complete {}", this);
        } else {
            log.debug("Already torn down {}", this);
        }
    }

    /**
     * Blocks the caller until the queue takes the task, retrying offers of up to 5 seconds each.
     * Returns true once the task is queued. Returns false only after tearDown is requested, and in
     * that case the task is reported to stats as rejected. If tear-down was already requested on
     * entry, no offer is made. An interrupt is logged and the offer is tried again.
     */
    public boolean addTask(AbstractSendTask task) {
        log.trace("Queue size={}, Enqueueing task={}", queue::size, task::toString);

        while (!tearDownRequested.get()) {
            try {
                // keep retrying until the queue accepts the task or tear down is requested
                if (queue.offer(task, 5, TimeUnit.SECONDS)) {
                    stats.onTaskQueued(task, queue.size());
                    return true;
                }
            } catch (InterruptedException e) {
                log.warn("Unexpected interrupt offering task to queue, re-attempt offer", e);
            }
            log.debug("Queue did not accept task offer within 5sec, try again");
        }

        stats.onTaskRejected(task);

        log.warn("TaskHandler tearDown detected, aborting queue offer");
        return false;
    }

    protected BlockingScheduledThreadPoolExecutor initBlockingScheduledThreadPoolExecutor(long handlerId) {
        // Threads come from the subclass's factory, named with this handler's id.
        BlockingScheduledThreadPoolExecutor executor = new BlockingScheduledThreadPoolExecutor(1, 1, 3);
        executor.setThreadFactory(newThreadFactory(handlerId));
        return executor;
    }

    protected BlockingRelativeSizedQueue<AbstractSendTask> buildQueue() {
        // The inner LinkedBlockingQueue is created without a capacity, so the bound comes from the
        // maxQueueSize() passed to the wrapper.
        return new BlockingRelativeSizedQueue<>(new LinkedBlockingQueue<>(), maxQueueSize(), true);
    }

    /**
     * Must run after the executor has been created, because batcherExecutor is passed in here, as
     * is the callback from getBatchHandler.
     */
    TimedBatcher<AbstractSendTask> buildBatcher() {
        return new TimedBatcher<>(maxBatchSize(),
            maxBatchNumItems(),
            maxBatchDelay(),
            new RelativeSizedBatchFactory(),
            batcherExecutor,
            getBatchHandler());
    }

    boolean isTearDownRequested() {
        return this.tearDownRequested.get();
    }


    protected abstract ThreadFactory newThreadFactory(long id);

    protected abstract BlockingQueueWorker<AbstractSendTask> initQueueWorker(long id);

    public abstract void resetHandler();


    // Abstract methods to define the behaviour of the task handler
    protected abstract TimedBatcher.BatchCallback<AbstractSendTask> getBatchHandler();

    protected abstract long maxQueueSize();

    protected abstract long maxBatchDelay();

    protected abstract int maxBatchSize();

    protected abstract int maxBatchNumItems();

    protected abstract String identifier();


    // TaskHandler ThreadFactory
    protected static class TaskHandlerThreadFactory implements ThreadFactory {
        /**
         * Counter per factory, so threads made by one factory get the suffixes -0, -1, and so on.
         */
        private final AtomicLong threadId = new AtomicLong(0);
        private final String threadName;

        /**
         * @param threadName part of the name given to created threads
         */
        TaskHandlerThreadFactory(String threadName) {
            this.threadName = threadName;
        }

        @Override
        public Thread newThread(@NotNull Runnable r) {
            Thread t = new Thread(r);

            // Every subclass uses SendTaskHandler's simple name here, giving names such as
            // "SendTaskHandlerBQ-<threadName>-0". Daemon threads do not keep the JVM alive.
            t.setName(SendTaskHandler.class.getSimpleName() + "BQ-" + threadName + "-" + threadId.getAndIncrement());
            t.setDaemon(true);
            return t;
        }
    }

    // BlockingQueueWorker
    protected class TaskQueueWorker extends BlockingQueueWorker<AbstractSendTask> {
        private final TimedBatcher<AbstractSendTask> batcher;
        private final ITaskHandlerStatsLogger stats;

        TaskQueueWorker(final String threadName,
                final BlockingQueue<AbstractSendTask> queue,
                final TimedBatcher<AbstractSendTask> batcher,
                final ITaskHandlerStatsLogger stats) {
            super(threadName, queue);
            this.batcher = batcher;
            this.stats = stats;
        }

        @Override
        protected void handle(AbstractSendTask queueEntry) {
            // Tasks whose transaction is no longer STARTED are dropped before the batcher sees
            // them, so work for failed or finished transactions is never sent.
            ADataPipeTransaction.State txnState = queueEntry.getTransaction()
                .getTransactionState();
            if (txnState != ADataPipeTransaction.State.STARTED) {
                log.info("Ignoring Task {}, transaction in invalid state {}", queueEntry, txnState);
                return;
            }
            try {
                batcher.add(queueEntry);
                stats.onAddedToBatch(queueEntry);
            } catch (RuntimeException ex) {
                // Only the log level and message differ between the two cases. Either way the
                // task's transaction is failed with APPLICATION_ERROR and resetHandler is called.
                if (ex instanceof RejectedExecutionException) {
                    log.info("Task rejected by batcher. Fail transaction and tear down send task handler. {}",
                        queueEntry);
                } else {
                    log.warn("Problem while adding task to batcher. Fail transaction and tear down send task handler. {}",
                        queueEntry,
                        ex);
                }
                queueEntry.getTransaction()
                    .fail(DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR);
                resetHandler();
            }
        }
    }
}
