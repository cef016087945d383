/*
 * Base type for queued send work. It ties each task to its data pipe transaction and derives the
 * plan id from that transaction's session. Subclasses define size(), which is used when the task
 * is queued and batched.
 */
package com.renrilin.engine.v3.messages;

import com.renrilin.engine.v3.datapipe.ADataPipeTransaction;
import com.renrilin.keys.PlanUid;
import com.renrilin.queue.ISized;

public abstract class AbstractSendTask implements ISized {
    private final ADataPipeTransaction txn;

    public AbstractSendTask(ADataPipeTransaction transaction) {
        this.txn = transaction;
    }

    public abstract int size();

    public PlanUid getPlanUid() {
        return txn.getSessionId().getPlanUid();
    }

    public ADataPipeTransaction getTransaction() {
        return txn;
    }

}
