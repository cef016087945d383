package com.renrilin.engine.v3.datapipe;

import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.DataSessionId;
import com.renrilin.engine.v3.fileactivity.BackupFileActivityEvent;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.fileprocessing.FileProcessor;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.messages.FileDataItem;
import com.renrilin.engine.v3.messages.TransportBlock;
import com.renrilin.engine.v3.send.SendTaskHandler;
import com.renrilin.io.Control;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.network.INetworkChannel;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client counterpart of DataStream, this class interacts with DataStream for purposes of backup.
 */
public class BackupDataPipe {

    /**
     * Milliseconds between samples of the network channel rates in updateStats.
     */
    static final long STAT_CHECK_INTERVAL = 5000;
    private static final Logger log = LoggerFactory.getLogger(BackupDataPipe.class, "V3E::");

    /**
     * Maximum time to wait for the pending transactions of a session to complete.
     */
    private static final long MAX_TRANSACTION_TIMEOUT = 90 * 60_000;

    /**
     * Contains client side state for the current data sessions indexed by session id
     */
    private final ConcurrentHashMap<BackupSessionId, SessionTransactionState> sessions;

    /**
     * Contains client side state for the current data session transactions indexed by transactionId
     */
    private final ConcurrentHashMap<Long, BackupDataPipeTransaction> activeTransactions;

    private final DestinationGuid destGuid;
    private final ILocalStorageService localStorage;
    private final IPlanArchiveSpecProvider planArchiveSpecProvider;
    private final FileProcessor fileProcessor;
    private final SendTaskHandler sendTaskHandler;

    /**
     * Always replaced whole and never mutated, so a reader of this volatile field sees one
     * consistent snapshot. Writes happen only in synchronized methods.
     */
    private volatile DataPipeStats stats;
    /**
     * Starts at 0, so the first updateStats call samples the rates at once.
     */
    private long lastStatCheckTs;
    /**
     * Kept so tearDown unregisters the same instance that the constructor registered.
     */
    private IDataPipeObserver taskObserver;

    public BackupDataPipe(DestinationGuid destinationGuid, ILocalStorageService localStorageService,
        IPlanArchiveSpecProvider planArchiveSpecProvider, FileProcessor fileProcessor, SendTaskHandler sendTaskHandler) {
        this.sendTaskHandler = sendTaskHandler;
        destGuid = destinationGuid;
        localStorage = localStorageService;
        this.planArchiveSpecProvider = planArchiveSpecProvider;
        this.fileProcessor = fileProcessor;
        sessions = new ConcurrentHashMap<>(2);
        activeTransactions = new ConcurrentHashMap<>(512);

        // ensure a destinationData record for our destination
        localStorage.destinationDataEnsureExists(destGuid);

        // Defaults to 0 when no size is stored for the destination. A storage error aborts
        // construction with IllegalStateException.
        long archiveSize = 0;
        LocalStorageResult<Long> destinationArchiveSize =
            localStorage.destinationDataGetRemoteArchiveSize(destGuid);
        if (destinationArchiveSize.isError()) {
            throw new IllegalStateException("DB failure retrieving archive size for " + destGuid + ":"
                + destinationArchiveSize.getErrorCode());
        }
        // if there's already a record, use it as a base for future increments.
        if (destinationArchiveSize.isPresent()) {
            archiveSize = destinationArchiveSize.get();
        }

        stats = new DataPipeStats(archiveSize, 0d, 0d, 0d, 0d);
        // From here on, every batch the send handler reports sent updates the stats.
        observerSendTaskHandler();
    }

    public boolean isBlacklisted() {
        return sendTaskHandler.getTargetPeer().getSession().isBlacklisted();
    }

    public long getRemotePeerISessionId() {
        return sendTaskHandler.getTargetPeer().getSession().getSessionId();
    }

    /**
     * The archive size is persisted first, then every known session's pending transactions are
     * cancelled, and only then is the observer removed and the send handler torn down.
     */
    public synchronized void tearDown() {
        localStorage.destinationDataPutRemoteArchiveSize(destGuid, stats.remoteArchiveSize);

        for (BackupSessionId backupSessionId : sessions.keySet()) {
            cancelAllTransactions(backupSessionId);
        }

        sendTaskHandler.unregisterObserver(taskObserver);
        sendTaskHandler.tearDown();
    }

    /**
     * Pipe the block of data down the pipe to the file server which includes scheduling it for handling. It is the
     * responsibility of the caller to update the session's start timestamp.
     * 
     * @param dataPipeTxn the transaction the event is processed in
     * @param fileActivityEvent the event to process
     * @param delegate
     * @param control
     * @return the result of processing the event
     */
    public DataPipeResult processEvent(BackupDataPipeTransaction dataPipeTxn,
        BackupFileActivityEvent fileActivityEvent, IDataPipeDelegate delegate, Control control) {
        Preconditions.checkNotNull(dataPipeTxn);
        Preconditions.checkNotNull(fileActivityEvent);
        Preconditions.checkNotNull(delegate);
        Preconditions.checkNotNull(control);
        // The transaction must come from createTransaction on this pipe. Otherwise its session is
        // unknown and this throws NullPointerException.
        Preconditions.checkNotNull(sessions.get(dataPipeTxn.getSessionId()), "Transaction not known to this DataPipe");

        DataSessionId dataSessionId = dataPipeTxn.getSessionId();
        log.debug("Performing backup for {}", fileActivityEvent);
        PlanArchiveSpec planArchiveSpec;
        // A missing or invalid plan spec returns APPLICATION_ERROR before the transaction is
        // started, and the transaction is not failed on this path.
        try {
            planArchiveSpec = planArchiveSpecProvider.getPlanArchiveSpec(dataSessionId.getPlanUid());
        } catch (InvalidPlanArchiveSpecException e) {
            log.error("Failed to get planArchiveSpec for {}", dataSessionId, e);
            return DataPipeResult.APPLICATION_ERROR;
        }
        if (planArchiveSpec == null) {
            log.error("Failed to get planArchiveSpec for {}", dataSessionId);
            return DataPipeResult.APPLICATION_ERROR;
        }

        DataPipeResult result = null;
        try {
            // The transaction is registered before processing so that progress from sent batches
            // can be matched to it by id.
            startTransaction(dataPipeTxn);
            result = fileProcessor.processFile(dataPipeTxn, fileActivityEvent, planArchiveSpec, delegate, control);
        } catch (Exception ex) {
            // XXX Method should be more specific about what errors it expects
            log.warn("{} Exception processing file {}", dataPipeTxn.getSessionId(), fileActivityEvent.getFilePath(), ex);
            result = DataPipeResult.APPLICATION_ERROR;
        }

        // A null result counts as failure. fail() is then called with null, and null is returned
        // to the caller.
        if (result == null || !result.isSuccess()) {
            dataPipeTxn.fail(result);
        }
        return result;
    }

    /**
     * Register an observer on the datapipe. Observers should be removed when they are no longer needed.
     */
    public void registerObserver(IDataPipeObserver observer) {
        sendTaskHandler.registerObserver(observer);
    }

    /**
     * Remove an observer to allow it to be GC'd
     */
    public void unregisterObserver(IDataPipeObserver observer) {
        sendTaskHandler.unregisterObserver(observer);
    }

    /**
     * Construct datapipe transaction stats for the given event.
     */
    BackupDataPipeTransaction.DataPipeTransactionStats newTransactionStats(FileActivityEvent event) {
        return new BackupDataPipeTransaction.DataPipeTransactionStats(event.getLength());
    }

    public synchronized DataPipeStats getStats() {
        updateStats(null);
        return stats;
    }

    /**
     * Listens for successfully sent items and updates datapipe stats
     */
    private void observerSendTaskHandler() {
        taskObserver = new IDataPipeObserver() {
            @Override
            public void onBatchSent(List<FileDataItem> sentItems) {
                updateStats(sentItems);
            }
        };
        registerObserver(taskObserver);
    }

    /**
     * Sets the total bytes stored on the server.
     * 
     * @param archiveSize
     */
    public synchronized void setRemoteArchiveSize(long archiveSize) {
        // Only the archive size changes. The last sampled rates are carried over, and the new size
        // is persisted at once.
        double send = stats.currentWriteRateInBytesPerSec;
        double rcv = stats.currentReadRateInBytesPerSec;
        double avgSend = stats.avgWriteRateInBytesPerSec;
        double avgRcv = stats.avgReadRateInBytesPerSec;
        stats = new DataPipeStats(archiveSize, send, rcv, avgSend, avgRcv);
        localStorage.destinationDataPutRemoteArchiveSize(destGuid, archiveSize);
    }

    /**
     * Updates the bytes completed for all backup transactions that contain completed items. It also updates the overall
     * bytes written to the server in our stats.
     * 
     * @param completedItems
     */
    private synchronized void updateStats(List<FileDataItem> completedItems) {
        // Each block adds to all three per-transaction maps, with 0 for the kind it is not, so the
        // maps share the same keys and the later get calls never return null. Example: one
        // transaction has a data block with source 300 and transport 100, and a metadata block
        // with source 50 and transport 20. That gives source 350, data 100 and metadata 20, and
        // the archive size grows by 120.
        long archiveSize = stats.remoteArchiveSize;
        if (completedItems != null) {

            Map<Long, Long> txnSourceBytes = new HashMap<>();
            Map<Long, Long> txnTransportDataBytes = new HashMap<>();
            Map<Long, Long> txnTransportMetadataBytes = new HashMap<>();
            for (FileDataItem item : completedItems) {
                for (TransportBlock blockInfo : item.getTransportBlocks()) {
                    txnSourceBytes.merge(item.getTxId(), (long) blockInfo.getTransportBlockMetadata()
                        .getSourceLength(), (first, second) -> first + second);
                    if (blockInfo.getTransportBlockMetadata().isMetadata()) {
                        txnTransportMetadataBytes.merge(item.getTxId(), (long) blockInfo.getTransportBlockMetadata()
                            .getTransportLength(), (first, second) -> first + second);
                        txnTransportDataBytes.merge(item.getTxId(), 0L, (first, second) -> first + second);
                    } else {
                        txnTransportMetadataBytes.merge(item.getTxId(), 0L, (first, second) -> first + second);
                        txnTransportDataBytes.merge(item.getTxId(), (long) blockInfo.getTransportBlockMetadata()
                            .getTransportLength(), (first, second) -> first + second);
                    }
                }
            }

            for (Long txnId : txnSourceBytes.keySet()) {
                BackupDataPipeTransaction txn = activeTransactions.get(txnId);
                // Items for transactions no longer active are dropped. They are counted neither in
                // the archive size nor in any progress.
                if (txn != null) {
                    archiveSize += txnTransportDataBytes.get(txnId) + txnTransportMetadataBytes.get(txnId);
                    txn.updateProgress(txnSourceBytes.get(txnId), txnTransportDataBytes.get(txnId),
                        txnTransportMetadataBytes.get(txnId));
                }
            }
        }

        double send = stats.currentWriteRateInBytesPerSec;
        double rcv = stats.currentReadRateInBytesPerSec;
        double avgSend = stats.avgWriteRateInBytesPerSec;
        double avgRcv = stats.avgReadRateInBytesPerSec;
        // Rates are sampled at most once per STAT_CHECK_INTERVAL, and between samples the previous
        // values are carried forward. The timestamp advances only when a network channel was
        // found, so a missing channel is retried on the next call.
        if (lastStatCheckTs + STAT_CHECK_INTERVAL < Time.getNowInMillis()) {
            RemotePeer target = sendTaskHandler.getTargetPeer();
            if (target != null) {
                ISession session = target.getSession();
                if (session != null) {
                    INetworkChannel networkChannel = session.getNetworkChannel();
                    if (networkChannel != null) {

                        send = networkChannel.getWriteRateInBytesPerSec();
                        rcv = networkChannel.getReadRateInBytesPerSec();
                        avgSend = networkChannel.getAverageWriteRateInBytesPerSec();
                        avgRcv = networkChannel.getAverageReadRateInBytesPerSec();

                        lastStatCheckTs = Time.getNowInMillis();
                    }
                }
            }
        }

        stats = new DataPipeStats(archiveSize, send, rcv, avgSend, avgRcv);
    }

    /**
     * The transaction joins its session's set and the active map before start() is called.
     */
    private void startTransaction(BackupDataPipeTransaction txn) {
        sessions.get(txn.getSessionId()).addTransaction(txn);
        activeTransactions.put(txn.getTransactionId(), txn);
        txn.start();
    }

    protected long getTxnBytesCompleted() {
        // Counts only transactions still in the active map.
        return activeTransactions.values().stream().mapToLong(txn -> txn.getStats().getNumBytesCompleted()).sum();
    }

    /**
     * @return the max time to wait for the active transactions of a session
     */
    long getMaxTransactionTimeout() {
        // 90 * 60_000 ms = 5,400,000 ms, which is 90 minutes.
        return MAX_TRANSACTION_TIMEOUT;
    }

    /**
     * Gets the per session transaction state otherwise creates a shiny new one. Configures and returns the txn that's
     * ready to have startTxn called on it. This is threadsafe.
     */
    public BackupDataPipeTransaction createTransaction(BackupSessionId backupSessionId,
        FileActivityEvent fileActivityEvent) {
        // computeIfAbsent gives concurrent callers for the same session a single shared state. The
        // returned transaction is not started here, because processEvent starts it.
        sessions.computeIfAbsent(backupSessionId, k -> new SessionTransactionState(backupSessionId));
        BackupDataPipeTransaction txn =
            new BackupDataPipeTransaction(backupSessionId, fileActivityEvent, newTransactionStats(fileActivityEvent));
        txn.addListener(new BackupTransactionMonitor(sessions.get(backupSessionId), activeTransactions));
        return txn;
    }

    /**
     * Waits for all results to come in for the data pipe transactions associated with the given session.
     * 
     * @param sessionId
     */
    public void awaitComplete(BackupSessionId sessionId) {
        // An unknown session has nothing to wait for and counts as complete.
        SessionTransactionState sessionState = sessions.get(sessionId);
        if (sessionState == null) {
            log.debug("{} No session state available, returning as complete", sessionId);
            return;
        }

        Stopwatch stopwatch = new Stopwatch();
        log.info("WAITING: Already waited {}ms. Affected sessions={}", stopwatch.getElapsed(), sessions);
        // The timeout is checked only between waits, so the total wait can exceed it by one
        // waitForComplete call. An interrupt is swallowed and the loop re-checks, and the thread's
        // interrupted status is not restored.
        while (stopwatch.getElapsed() < getMaxTransactionTimeout() && sessionState.hasPendingTransactions()) {
            try {
                sessionState.waitForComplete();
            } catch (InterruptedException ex) {
                // it's ok if we interrupt again
            }
        }
    }

    /**
     * Cancels all pending transactions for a session ID.
     * 
     * @param sessionId
     * @return false if no state is known for the session
     */
    public boolean cancelAllTransactions(BackupSessionId sessionId) {
        // Returns false for an unknown session. A known session's state stays in the map after its
        // transactions are cancelled.
        SessionTransactionState sessionState = sessions.get(sessionId);
        if (sessionState == null) {
            log.debug("{} No session state available, nothing to reset", sessionId);
            return false;
        }

        sessionState.cancelPendingTransactions();
        return true;
    }

}
