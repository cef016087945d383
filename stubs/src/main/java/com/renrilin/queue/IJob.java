// Stand-in for the vendor's queue library, written from its callers: a job that a JobQueue runs.
package com.renrilin.queue;

public interface IJob extends Runnable {

    long getId();

    /** True once the job has run to its end. */
    boolean isDone();

    /** Stops a running job; canceled marks it as given up rather than paused. */
    void stop(boolean canceled);
}
