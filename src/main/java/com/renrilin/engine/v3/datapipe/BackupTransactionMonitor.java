package com.renrilin.engine.v3.datapipe;

import com.renrilin.engine.v3.datapipe.BackupDataPipeTransaction.BackupDataPipeTxnListener;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;

import java.util.Map;

/**
 * Removes a finished transaction from both the session state and the pipe's transaction map,
 * whether it completed or failed, so neither keeps ended transactions.
 */
class BackupTransactionMonitor implements BackupDataPipeTxnListener {

    private final SessionTransactionState sessionState;
    private final Map<Long, BackupDataPipeTransaction> dpTxns;

    public BackupTransactionMonitor(SessionTransactionState sessionState,
            Map<Long, BackupDataPipeTransaction> pipeTransactions) {
        this.sessionState = sessionState;
        this.dpTxns = pipeTransactions;
    }

    @Override
    public void transactionStarted(BackupDataPipeTransaction txn) {
        // no-op
    }

    @Override
    public void transactionComplete(BackupDataPipeTransaction txn) {
        // this should be called if it's already present (eg, this txn was put into processing and stored in the
        // session state)
        sessionState.removeTransaction(txn);
        // The map is keyed by transaction id. An absent id makes this a no-op.
        dpTxns.remove(txn.getTransactionId());
    }

    @Override
    public void transactionFailed(BackupDataPipeTransaction txn, DataPipeResult errorResult) {
        // this should be called if it's already present (eg, this txn was put into processing and stored in the
        // session state)
        sessionState.removeTransaction(txn);
        dpTxns.remove(txn.getTransactionId());

    }
}
