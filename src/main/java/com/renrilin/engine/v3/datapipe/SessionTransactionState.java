/*
 * Keeps the set of in-flight transactions of one data session behind a single lock, so a caller
 * can wait for that set to drain or cancel whatever is still open. Removing the last transaction
 * or cancelling signals the sessionDone condition. waitForComplete blocks on that condition for at
 * most MAX_TRANSACTION_TIMEOUT.
 */
package com.renrilin.engine.v3.datapipe;

import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.datasession.DataSessionId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tracks pending transactions for a given DataSession.
 */
class SessionTransactionState {

    private static final Logger log = LoggerFactory.getLogger(SessionTransactionState.class, "V3E::");

    /**
     * 90 × 60000 ms = 5,400,000 ms, i.e. 90 minutes, computed in long arithmetic because of the
     * long literal.
     */
    final static long MAX_TRANSACTION_TIMEOUT = 90 * 60000l;

    private final DataSessionId dataSessionId;

    private final Lock lock;
    private final Condition sessionDone;

    /**
     * Insertion order is kept, so cancellation fails transactions in the order they were added;
     * adding the same transaction twice keeps one entry.
     */
    private final Set<ADataPipeTransaction> pendingTxns;

    SessionTransactionState(DataSessionId dataSessionId) {
        this.dataSessionId = dataSessionId;
        this.lock = new ReentrantLock();
        this.sessionDone = lock.newCondition();
        this.pendingTxns = new LinkedHashSet<>();
    }

    void addTransaction(ADataPipeTransaction txn) {
        lock.lock();
        try {
            pendingTxns.add(txn);
        } finally {
            lock.unlock();
        }
    }

    void removeTransaction(ADataPipeTransaction txn) {
        lock.lock();
        try {
            pendingTxns.remove(txn);
            // Waiters are woken only once the set becomes empty, which also happens when an
            // unknown transaction is removed from an already empty set.
            if (pendingTxns.isEmpty()) {
                sessionDone.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    boolean hasPendingTransactions() {
        lock.lock();
        try {
            return !pendingTxns.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    void cancelPendingTransactions() {
        lock.lock();
        try {
            log.debug("Cancel pending transactions. numPendingTxs={}, {}", pendingTxns.size(), dataSessionId);

            // Iterate over a copy, as failing a transaction can modify the pending set
            for (ADataPipeTransaction txn : new ArrayList<>(pendingTxns)) {
                log.trace("Cancelling txn={}", txn);
                txn.fail(DataPipeResult.APPLICATION_ERROR);
            }

            // Signals even if some transactions remain after fail, so waiters are released after a
            // cancel.
            sessionDone.signalAll();
        } finally {
            lock.unlock();
        }
    }

    void waitForComplete() throws InterruptedException {
        lock.lock();
        try {
            // An empty set returns at once instead of waiting out the full timeout for a signal
            // that would never come.
            if (pendingTxns.isEmpty()) {
                log.debug("No pending transactions, no need to wait., {}", dataSessionId);
                return;
            }

            log.info("WAITING:: {}ms, numPendingTxs={}, {}", MAX_TRANSACTION_TIMEOUT, pendingTxns.size(), dataSessionId);
            // await releases the lock while blocked so add and remove can proceed. It returns on
            // the first signal or after the timeout without re-checking the set, so
            // hasPendingTransactions tells whether anything is still pending.
            sessionDone.await(MAX_TRANSACTION_TIMEOUT, TimeUnit.MILLISECONDS);
        } finally {
            lock.unlock();
        }
    }

}
