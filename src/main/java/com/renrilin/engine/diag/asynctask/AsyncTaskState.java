/*
 * Task lifecycle: from STARTED, a task becomes COMPLETED or EXPIRED.
 */
package com.renrilin.engine.diag.asynctask;

/**
 * AsyncTaskTrackingService State
 *
 */
public enum AsyncTaskState {

    STARTED, COMPLETED, EXPIRED;

}
