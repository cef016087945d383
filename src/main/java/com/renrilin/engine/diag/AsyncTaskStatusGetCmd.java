package com.renrilin.engine.diag;

import com.renrilin.engine.diag.asynctask.AsyncTaskState;
import com.renrilin.engine.diag.asynctask.IAsyncTaskTrackingService;
import com.renrilin.service.ApiClientCmd;

import javax.inject.Inject;

/**
 * Returns the status of a task.  An unknown task (the implication is the task has
 * expired and is no longer monitored) is reported as EXPIRED.
 */

public class AsyncTaskStatusGetCmd extends ApiClientCmd<AsyncTaskState> {
    private final long taskId;

    @Inject
    private IAsyncTaskTrackingService taskTracker;

    public AsyncTaskStatusGetCmd(long taskId) {
        this.taskId = taskId;
    }

    @Override
    public AsyncTaskState exec() {
        // Ids the tracker no longer holds, including ones evicted from its cache, come back as
        // EXPIRED rather than null.
        return taskTracker.getTaskMonitor(taskId);
    }
}
