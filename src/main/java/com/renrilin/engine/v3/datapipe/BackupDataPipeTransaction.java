/*
 * Tracks one backup transaction for a file activity event in a session through a one-way state
 * machine: NOT_STARTED to STARTED, then COMPLETED or FAILED. The state changes under stateLock,
 * and registered listeners are notified afterwards, outside the lock. Byte counts go into a
 * DataPipeTransactionStats object that the caller passes in, so several transactions can add to
 * the same totals if they share one instance. Notifications fan out through CompositeTxnListener,
 * which logs and swallows listener exceptions. Equality and hashing depend only on the transaction
 * id from the superclass.
 */
package com.renrilin.engine.v3.datapipe;

import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class BackupDataPipeTransaction extends ADataPipeTransaction {
    private static final Logger log = LoggerFactory.getLogger(BackupDataPipeTransaction.class, "V3E::");

    /**
     * Each callback fires at most once per transaction. Complete and failed exclude each other,
     * because only the first terminal transition from STARTED notifies. Callbacks run on the
     * thread that made the transition, after stateLock has been released.
     */
    public static interface BackupDataPipeTxnListener {

        void transactionStarted(BackupDataPipeTransaction txn);

        void transactionComplete(BackupDataPipeTransaction txn);

        void transactionFailed(BackupDataPipeTransaction txn, DataPipeResult errorResult);

    }

    /**
     * Counters are atomic so that concurrent updateProgress calls do not lose increments.
     * totalBytesTodo is fixed at construction and is never clamped against, so with 1000 planned
     * and 1200 completed, getNumBytesRemaining returns -200.
     */
    public static class DataPipeTransactionStats {
        private final long totalBytesTodo;

        private final AtomicLong numBytesCompleted = new AtomicLong(0L);
        private final AtomicLong numDataBytesSentToServer = new AtomicLong(0L);
        private final AtomicLong numMetadataBytesSentToServer = new AtomicLong(0L);

        public DataPipeTransactionStats(long totalBytesTodo) {
            this.totalBytesTodo = totalBytesTodo;
        }

        /**
         * The three additions are separate atomic operations, so a concurrent reader can see one
         * counter updated before the others.
         */
        void incrementProgress(long numBytes, long numDataBytesSent, long numMetadataBytesSent) {
            numBytesCompleted.addAndGet(numBytes);
            numDataBytesSentToServer.addAndGet(numDataBytesSent);
            numMetadataBytesSentToServer.addAndGet(numMetadataBytesSent);
        }

        public long getNumBytesCompleted() {
            return numBytesCompleted.get();
        }

        public long getNumMetadataBytesSentToServer() {
            return numMetadataBytesSentToServer.get();
        }

        public long getNumDataBytesSentToServer() {
            return numDataBytesSentToServer.get();
        }

        public long getNumBytesRemaining() {
            return totalBytesTodo - numBytesCompleted.get();
        }
    }

    private final BackupSessionId backupSessionId;
    private final FileActivityEvent event;
    private final CompositeTxnListener listeners = new CompositeTxnListener();
    private final Object stateLock = new Object();
    private State state = State.NOT_STARTED;
    private final DataPipeTransactionStats stats;

    /**
     * Returned live by its getter, not copied; iterating it safely requires synchronizing on the
     * set itself, as with any Collections.synchronizedSet.
     */
    private final Set<MD5Value> inFlightSourceBlockChecksums = Collections.synchronizedSet(new HashSet<MD5Value>());

    public BackupDataPipeTransaction(BackupSessionId backupSessionId, FileActivityEvent fileActivityEvent,
            DataPipeTransactionStats stats) {
        super();
        this.backupSessionId = backupSessionId;
        this.event = fileActivityEvent;
        this.stats = stats;
    }

    @Override
    public BackupSessionId getSessionId() {
        return backupSessionId;
    }

    public FileActivityEvent getFileActivityEvent() {
        return event;
    }

    public void addListener(BackupDataPipeTxnListener listener) {
        listeners.addListener(listener);
    }

    public Set<MD5Value> getInFlightSourceBlockChecksums() {
        return inFlightSourceBlockChecksums;
    }

    /**
     * A repeated call while STARTED is silently ignored. Calling from COMPLETED or FAILED only
     * logs a warning. Listeners are notified after the lock is released, so callbacks can call
     * back into this transaction without blocking on stateLock.
     */
    @Override
    public void start() {
        synchronized (stateLock) {
            if (state == State.STARTED) {
                // ignore, aleady started
                return;
            }
            if (state != State.NOT_STARTED) {
                log.warn("Cannot transition to START state from {}", state);
                return;
            }
            state = State.STARTED;
        }

        listeners.transactionStarted(this);
    }

    /**
     * Only STARTED moves to COMPLETED, so start must come first; calling from NOT_STARTED logs a
     * warning and changes nothing. A repeat call, or a call after fail, is silently ignored, so
     * the first terminal call wins.
     */
    @Override
    public void complete() {
        synchronized (stateLock) {
            if (state == State.COMPLETED) {
                // ignore, aleady complete
                return;
            }
            if (state == State.FAILED) {
                // ignore, aleady failed
                return;
            }

            if (state != State.STARTED) {
                log.warn("Cannot transition to COMPLETED state from {}", state);
                return;
            }
            state = State.COMPLETED;
        }

        listeners.transactionComplete(this);
    }

    /**
     * Mirrors complete: only STARTED moves to FAILED. If complete already ran, this is silently
     * ignored and the error is dropped without notifying listeners.
     */
    @Override
    public void fail(DataPipeResult error) {
        synchronized (stateLock) {
            if (state == State.FAILED) {
                // ignore, aleady failed
                return;
            }
            if (state == State.COMPLETED) {
                // ignore, aleady completed
                return;
            }

            if (state != State.STARTED) {
                log.warn("Cannot transition to FAILED state from {}", state);
                return;
            }
            state = State.FAILED;
        }

        listeners.transactionFailed(this, error);
    }

    /**
     * Does not check the state, so progress is still counted before start or after a terminal
     * state.
     */
    public void updateProgress(long numSourceBytes, long numDataBytesSent, long numMetadataBytesSent) {
        stats.incrementProgress(numSourceBytes, numDataBytesSent, numMetadataBytesSent);
    }

    /**
     * Reading under the same lock as the writers guarantees the caller sees the latest transition.
     */
    @Override
    public State getTransactionState() {
        synchronized (stateLock) {
            return state;
        }
    }

    public DataPipeTransactionStats getStats() {
        return stats;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DataPipeTransaction [txnId=");
        builder.append(getTransactionId());
        builder.append(", backupSessionId=");
        builder.append(backupSessionId);
        builder.append(", event=");
        builder.append(event);
        builder.append(", state=");
        builder.append(state);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Folds the 64-bit transaction id into 32 bits by XORing its high and low halves, which keeps
     * hashing consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (getTransactionId() ^ (getTransactionId() >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BackupDataPipeTransaction other = (BackupDataPipeTransaction) obj;
        if (getTransactionId() != other.getTransactionId())
            return false;
        return true;
    }

    /**
     * CopyOnWriteArrayList lets addListener run while a notification is in progress. Each loop
     * iterates over a snapshot, so a listener added mid-notification first hears the next event.
     * An exception from one listener is logged at debug level, and the remaining listeners are
     * still called.
     */
    static class CompositeTxnListener implements BackupDataPipeTxnListener {
        private static final Logger log = LoggerFactory.getLogger(CompositeTxnListener.class, "V3E::");
        private List<BackupDataPipeTxnListener> listeners;

        public CompositeTxnListener() {
            this.listeners = new CopyOnWriteArrayList<BackupDataPipeTxnListener>();
        }

        void addListener(BackupDataPipeTxnListener listener) {
            listeners.add(listener);
        }

        @Override
        public void transactionStarted(BackupDataPipeTransaction txn) {
            for (BackupDataPipeTxnListener l : listeners) {
                try {
                    l.transactionStarted(txn);
                } catch (Exception e) {
                    log.debug("Problem while notifying transaction started. {}", txn, e);
                }
            }
        }

        @Override
        public void transactionComplete(BackupDataPipeTransaction txn) {
            for (BackupDataPipeTxnListener l : listeners) {
                try {
                    l.transactionComplete(txn);
                } catch (Exception e) {
                    log.debug("Problem while notifying transaction complete. {}", txn, e);
                }
            }
        }

        @Override
        public void transactionFailed(BackupDataPipeTransaction txn, DataPipeResult errorResult) {
            for (BackupDataPipeTxnListener l : listeners) {
                try {
                    l.transactionFailed(txn, errorResult);
                } catch (Exception e) {
                    log.debug("Problem while notifying transaction failed. {}", txn, e);
                }
            }
        }
    }
}
