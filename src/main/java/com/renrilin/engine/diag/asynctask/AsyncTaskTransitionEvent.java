/*
 * One task state change, posted on the engine EventBus by AsyncTaskStatus when its count reaches
 * zero or its timeout fires; AsyncTaskTrackingService subscribes to it.
 */
package com.renrilin.engine.diag.asynctask;

/**
 * AsyncTaskTrackingService AsyncTaskTransitionEvent
 *
 */
public class AsyncTaskTransitionEvent {
    protected final AsyncTaskState oldState;
    protected final AsyncTaskState newState;
    protected final long taskId;

    public AsyncTaskTransitionEvent(long taskId, AsyncTaskState oldState, AsyncTaskState newState) {
        this.taskId = taskId;
        this.oldState = oldState;
        this.newState = newState;
    }

    public long getTaskId() {
        return taskId;
    }

    /**
     * Returns the state after the change, while getOriginalState gives the one before.
     */
    public AsyncTaskState getState() {
        return newState;
    }

    public AsyncTaskState getOriginalState() {
        return oldState;
    }

    @Override
    public String toString() {
        return "AsyncTaskTransitionEvent [taskId=" + taskId + ", oldState=" + oldState + ", newState=" + newState + "]";
    }

}
