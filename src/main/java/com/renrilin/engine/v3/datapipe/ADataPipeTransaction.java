package com.renrilin.engine.v3.datapipe;

import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.datasession.DataSessionId;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract class defining a data pipe transaction. A transaction is a set of <tt>DataSession</tt>-related units of work (think files) handled atomically (success or
 * failure).
 */
public abstract class ADataPipeTransaction {

    /**
     * Lifecycle of a transaction. COMPLETED and FAILED are end states.
     */
    public enum State {
        NOT_STARTED, STARTED, COMPLETED, FAILED;
    }
    /**
     * One counter is shared by every subclass in the process, so ids are unique per process and
     * start at 1. It is not persisted, so a restart begins again at 1.
     */
    private final static AtomicLong transactionId = new AtomicLong(0L);

    private final long txnId;

    public ADataPipeTransaction() {
        // incrementAndGet is atomic, so transactions constructed at the same time still get
        // distinct ids.
        this.txnId = transactionId.incrementAndGet();
    }

    public long getTransactionId() {
        return txnId;
    }

    /**
     * Abandon all work done during this session. This may result in orphans on the destination but we will be out of
     * this data session altogether. Cannot be called after start/complete.
     * 
     * @param result
     *            provides details as to why the transaction failed.
     */
    public abstract void fail(DataPipeResult result);

    /**
     * Note that the transaction has started.
     */
    public abstract void start();

    /**
     * Flush the data to disk and insure it's available to a "Get Backed Up Files" call. Cannot be called after
     * start/complete.
     */
    public abstract void complete();

    /**
     * @return the transaction's data session id.
     */
    public abstract DataSessionId getSessionId();

    /**
     * @return the state of this transaction instance (whether fail/complete have been called and with what result). This
     *         is used to insure the <tt>DataPipe</tt> doesn't get stuck waiting for a transaction that apparently
     *         hasn't completed but for which the observers have been notified of completion.
     */
    public abstract State getTransactionState();
}
