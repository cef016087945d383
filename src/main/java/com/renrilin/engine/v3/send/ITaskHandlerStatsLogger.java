package com.renrilin.engine.v3.send;

import com.renrilin.engine.v3.messages.AbstractSendTask;

/** This interface is meant to convey stats from the task handler classes out to any implementation */
interface ITaskHandlerStatsLogger {
    /** A task is added to the batch */
    void onAddedToBatch(AbstractSendTask task);

    /** A batch has been processed for the given task handler */
    void onBatchProcessed(long deliveredByteCount, int queueSize);

    /** One task was queued */
    void onTaskQueued(AbstractSendTask task, int queueSize);

    /**
     * Called once when addTask gives up because teardown was requested; the task was never queued.
     */
    void onTaskRejected(AbstractSendTask task);
}
