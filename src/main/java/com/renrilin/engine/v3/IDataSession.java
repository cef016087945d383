package com.renrilin.engine.v3;

import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

import java.util.Optional;

/**
 * A data pipe bound to one plan. Enqueued work targets getStorageDestinationGuid(), which may be
 * empty when no destination is ready.
 */
public interface IDataSession {

    /** The method to use by default for enqueueing work for the data pipe. */
    boolean enqueue(FileActivityEvent fileActivityEvent);

    /** Enqueues work for the data pipe immediately. */
    boolean enqueueImmediate(FileActivityEvent fileActivityEvent);

    /** The destination guid that the pipe will target. Can be empty if there are no ready destinations */
    Optional<DestinationGuid> getStorageDestinationGuid();

    /**
     * The plan that backs this pipe.
     */
    PlanUid getPlanUid();
}
