/*
 * Creates task monitors and reports a task's state by id; AsyncTaskTrackingService implements it,
 * and AsyncTaskStatusGetCmd reads through it.
 */
package com.renrilin.engine.diag.asynctask;

import com.renrilin.service.IAuthorizedService;

import java.util.Optional;

/**
 * Tracks the state of asynchronous tasks.
 */
public interface IAsyncTaskTrackingService extends IAuthorizedService {

    AsyncTaskStatus generateTaskMonitor();

    AsyncTaskStatus generateTaskMonitor(Optional<Long> taskExpiresAfterMs);

    AsyncTaskState getTaskMonitor(long taskId);

}
