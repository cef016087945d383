/*
 * Single service facade over the local storage views, with methods grouped by view and named by a
 * view prefix. Many mirror a method of IEngineState, ILocalFileView, IInFlightWork, IFileChain,
 * IPlanData, IDestinationData, IBackupSessionData, IFileActivityQueue or IScanTodoQueue with the
 * same arguments. Lookups return LocalStorageResult, writes return a boolean or nothing, and
 * iterators come back directly. A few calls go beyond one view:
 * insertInFlightWorkAndUpdateFileChain joins the arguments of IInFlightWork.add with the TxType
 * that IFileChain.update takes, and the active-scan calls add an ActiveScanStatus.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.archive.Archive42File;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.engine.diag.scan.ActiveScanStatus;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.SessionStats;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.fileactivity.scan.ActiveScanState;
import com.renrilin.engine.v3.fileactivity.scan.EngineLFVTraversalData;
import com.renrilin.engine.v3.fileactivity.scan.PersistedScanStats;
import com.renrilin.engine.v3.localstorage.leveldb.BackupSessionFileActivityVirtualTable;
import com.renrilin.engine.v3.localstorage.leveldb.ClientFileChainIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.protos.client.V3LocalStorage;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.IServiceWithDependentServices;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public interface ILocalStorageService extends IAuthorizedService, IServiceWithDependentServices {

    /**
     * A ReentrantLock can be locked again by the thread that already holds it, so a caller holding
     * it can still call into code that locks it.
     */
    ReentrantLock getLock();

    /* Engine State View */
    LocalStorageResult<IEngineState.IMaintenanceData> engineStateMaintenanceDataGet();

    boolean engineStateMaintenanceDataPut(IEngineState.IMaintenanceData maintenanceData);

    LocalStorageResult<com.renrilin.engine.v3.localstorage.IEngineState.IExcludesHashData> engineStateExcludesDataGet(Supplier<com.renrilin.engine.v3.localstorage.IEngineState.IExcludesHashData> excludesHashDataFallback);

    boolean engineStateExcludesDataPut(com.renrilin.engine.v3.localstorage.IEngineState.IExcludesHashData excludesHashData);

    boolean engineStateExcludesDataClear();

    LocalStorageResult<ActiveScanState> engineStateGetActiveScan();

    /**
     * Unlike IEngineState.clearActiveScan, this takes an ActiveScanStatus, which may be null.
     */
    boolean engineStateClearActiveScan(@Nullable ActiveScanStatus activeScanStatus);

    /**
     * Takes the ActiveScanStatus in addition to the state and persisted stats that
     * IEngineState.putActiveScan stores together.
     */
    boolean engineStatePutActiveScan(ActiveScanState activeScan, ActiveScanStatus activeScanStatus, PersistedScanStats persistedScanStats);

    LocalStorageResult<EngineLFVTraversalData> engineStateLFVTraversalDataGet();

    LocalStorageResult<PersistedScanStats> engineStateGetPersistedScanStats();

    boolean engineStateLFVTraversalDataPut(EngineLFVTraversalData engineLFVTraversalData);

    /* Local File View */
    LocalStorageResult<LocalFile> localFileViewGet(String path);

    ILocalFilePathIterator localFileViewGetPathIterator(String prefix);

    boolean localFileViewPut(String path, LocalFile localFile);

    boolean localFileViewRemove(String path);

    /**
     * The path is tagged with the same BackupSessionId and DataSyncUid pair that BackupSessionTag
     * bundles. Removal below needs only the BackupSessionId, and the exclude-tag pair follows the
     * same pattern.
     */
    boolean localFileViewAddSessionTag(String path, BackupSessionId backupSessionId, DataSyncUid dataSyncUid);

    boolean localFileViewRemoveSessionTag(String path, BackupSessionId backupSessionId);

    boolean localFileViewAddSessionExcludeTag(String path, BackupSessionId backupSessionId, DataSyncUid dataSyncUid);

    boolean localFileViewRemoveSessionExcludeTag(String path, BackupSessionId backupSessionId);

    /* In Flight Work View */
    boolean insertInFlightWorkAndUpdateFileChain(BackupSessionId backupSessionId,
                                                 InFlightWorkItem inFlightWorkItem,
                                                 IFileChain.TxType txType);

    /**
     * In-flight items are looked up by session and FileId; insertInFlightWorkAndUpdateFileChain
     * has no separate FileId argument and receives the whole InFlightWorkItem instead.
     */
    LocalStorageResult<InFlightWorkItem> inFlightWorkGet(BackupSessionId backupSessionId, FileId fileId);

    boolean inFlightWorkItemRemove(BackupSessionId backupSessionId, FileId fileId);

    boolean inFlightWorkReset(BackupSessionId backupSessionId);

    boolean inFlightWorkAddSentBlock(BackupSessionId backupSessionId, FileId fileId, MD5Value checksum);

    /* SecurePathSetView View */
    boolean securePathSetPut(SecurePathSetItem securePathSetItem);

    /**
     * Secure path set records are keyed by PlanUid alone, not by backup session.
     */
    boolean securePathSetRemove(PlanUid planUid);

    LocalStorageResult<SecurePathSetItem> securePathSetGetRecord(PlanUid planUid);

    boolean securePathSetRemovePath(PlanUid planUid, String path);

    boolean securePathSetRemoveFileIdFromPath(PlanUid planUid, String path, String fileId);

    /**
     * The two addPath overloads differ only by the trailing userSelectionPath string.
     */
    boolean securePathSetAddPath(PlanUid planUid, String path, boolean recursive, boolean isSecure);

    boolean securePathSetAddPath(PlanUid planUid, String path, boolean recursive, boolean isSecure, String userSelectionPath);

    boolean securePathSetaddSecurePathToSelectionPath(PlanUid planUid, String selectionPath, String securePath);

    /* BlockView View */
    boolean blockViewInsert(BackupSessionId backupSessionId, MD5Value blockChecksum);

    /**
     * Block view methods here take a BackupSessionId, while IDestinationBlockView keys by
     * DestinationGuid; a BackupSessionId carries a DestinationGuid, as BackupSessionTag's getters
     * show. containsBlock below takes the DestinationGuid directly.
     */
    boolean blockViewRemove(BackupSessionId backupSessionId, MD5Value blockChecksum);

    boolean blockViewInvalidate(BackupSessionId backupSessionId);

    boolean containsBlock(DestinationGuid destinationGuid, MD5Value blockChecksum);

    /* File Chain To File View */
    LocalStorageResult<FileChainEntry> fileChainGetLastEntry(BackupSessionId backupSessionId);

    LocalStorageResult<FileChainEntry> fileChainRemoveLastEntry(BackupSessionId backupSessionId);

    /**
     * This group offers no update call; the only TxType parameter in this service is on
     * insertInFlightWorkAndUpdateFileChain.
     */
    boolean fileChainReset(BackupSessionId backupSessionId);

    ClientFileChainIterator fileChainIterator(BackupSessionId backupSessionId);

    LocalStorageResult<Boolean> fileChainHasChecksum(BackupSessionId backupSessionId, MD5Value checksumValue);

    LocalStorageResult<Boolean> fileChainExists(BackupSessionId backupSessionId);

    /* PlanData View */
    boolean planDataPutScanStats(PlanUid planUid, ScanStats scanStats);

    LocalStorageResult<ScanStats> planDataGetScanStats(PlanUid planUid);

    boolean planDataPutUserExcludesHash(PlanUid planUid, SHA256Value userExcludesHash);

    boolean planDataClearUserExcludesHash(PlanUid planUid);

    /**
     * Mirrors IPlanData.getUserExcludesHash, passing a Supplier of SHA256Value alongside the
     * PlanUid.
     */
    LocalStorageResult<SHA256Value> planDataGetUserExcludesHash(PlanUid planUid, Supplier<SHA256Value> backupPlanUserExcludesHashView);

    /**
     * Returns a boolean for plans, while destinationDataEnsureExists returns void.
     */
    boolean planDataEnsureExists(PlanUid planUid);

    void planDataRemove(PlanUid planUid);

    /* DestinationData View */
    void destinationDataPutRemoteArchiveSize(DestinationGuid destinationGuid, long archiveSize);

    /**
     * The put above returns void, unlike IDestinationData.putArchiveSize, so a caller of this
     * service gets no success flag from that write; destinationDataEnsureExists likewise returns
     * void.
     */
    LocalStorageResult<Long> destinationDataGetRemoteArchiveSize(DestinationGuid destinationGuid);

    boolean destinationDataPutOutOfSpaceStats(DestinationGuid destinationGuid, OutOfSpaceStats outOfSpaceStats);

    LocalStorageResult<OutOfSpaceStats> destinationDataGetOutOfSpaceStats(DestinationGuid destinationGuid);

    void destinationDataEnsureExists(DestinationGuid destinationGuid);

    void destinationDataRemove(DestinationGuid destinationGuid);

    /* BackupSessionData View */
    LocalStorageResult<DataSyncUid> backupSessionDataGetDataSyncUid(BackupSessionId backupSessionId);

    boolean backupSessionDataPutDataSyncUid(BackupSessionId backupSessionId, DataSyncUid dataSyncUid);

    LocalStorageResult<SessionStats> backupSessionDataGetBackupSessionStats(BackupSessionId backupSessionId);

    boolean backupSessionDataPutBackupSessionStats(SessionStats sessionStats);

    /**
     * Returns void, while the per-session toggle in IBackupSessionData, toggleQueueTableMapping,
     * returns a boolean.
     */
    void backupSessionDataToggleQueueState(BackupSessionId backupSessionId);

    boolean backupSessionDataEnsureExists(BackupSessionId backupSessionId);

    boolean backupSessionDataPutValidationState(BackupSessionId backupSessionId, V3LocalStorage.BackupSessionDataRecord.ValidationState validationState);

    LocalStorageResult<V3LocalStorage.BackupSessionDataRecord.ValidationState>
    backupSessionDataGetValidationState(BackupSessionId backupSessionId);

    /**
     * The sent-block recovery token is a long and the latest-file-id token a ByteString, and their
     * getters drop the Data part of the prefix.
     */
    boolean backupSessionDataPutRecoverySentBlockPageToken(BackupSessionId backupSessionId, long longToken);

    LocalStorageResult<Long> backupSessionGetRecoverySentBlockPageToken(BackupSessionId backupSessionId);

    boolean backupSessionDataPutRecoveryLatestFileIdPageToken(BackupSessionId backupSessionId, ByteString fileIdToken);

    LocalStorageResult<ByteString> backupSessionGetRecoveryLatestFileIdPageToken(BackupSessionId backupSessionId);

    LocalStorageResult<Boolean> backupSessionDataGetShouldCheckForExcludedFiles(BackupSessionId backupSessionId);

    boolean backupSessionDataPutShouldCheckForExcludedFiles(BackupSessionId backupSessionId, boolean shouldCheck);

    void backupSessionRemove(BackupSessionId backupSessionId);

    /**
     * Has no counterpart in IBackupSessionData; it takes a BackupSessionId and returns nothing.
     */
    void backupSessionLoad(BackupSessionId backupSessionId);

    // File Activity Queue
    boolean fileActivityQueueEnqueue(FileActivityEvent fileActivityEvent, BackupSessionId backupSessionId);

    boolean fileActivityQueueEnqueueForFuture(FileActivityEvent fileActivityEvent, BackupSessionId backupSessionId);

    /**
     * Current-queue removal needs the event's queue position, and removal from the future queue
     * below does not.
     */
    boolean fileActivityQueueRemove(BackupSessionId backupSessionId, FileActivityEvent event, long queuePosition);

    boolean fileActivityQueueRemoveFromFuture(BackupSessionId backupSessionId, FileActivityEvent event);

    LocalStorageResult<FileActivityEvent> fileActivityQueueFindEventInCurrentQueue(BackupSessionId backupSessionId, String path);

    LocalStorageResult<FileActivityEvent> fileActivityQueueFindEventInFutureQueue(BackupSessionId backupSessionId, String path);

    /**
     * Apart from dump, this is the only method here that declares IOException; the iterator it
     * returns is the argument type fileActivityQueuePeekNext takes.
     */
    BackupSessionFileActivityVirtualTable.BackupSessionFileActivityIterator fileActivityQueueGetIterator(BackupSessionId backupSessionId) throws IOException;

    LocalStorageResult<FileActivityEvent> fileActivityQueuePeekNext(BackupSessionFileActivityVirtualTable.BackupSessionFileActivityIterator queueIterator);

    LocalStorageResult<FileActivityEvent> fileActivityQueuePeekFirst(BackupSessionId backupSessionId);

    LocalStorageResult<Long> fileActivityQueueGetCombinedQueueSize(BackupSessionId backupSessionId);

    LocalStorageResult<Long> fileActivityQueueGetCurrentQueueSize(BackupSessionId backupSessionId);

    /**
     * Returns a boolean, while IFileActivityQueue.flipOrFlushQueues, which also takes only a
     * BackupSessionId, returns void.
     */
    boolean fileActivityFlushQueue(BackupSessionId backupSessionId);

    /* Scan Todo Queue */
    LocalStorageResult<String> scanPeekPathTodo();

    void scanAddPathTodo(String path);

    void scanRemovePathTodo(String path);

    void scanClearPathTodo();

    /**
     * Declares IOException, unlike IFileActivityQueue.dump, which takes the same File and
     * DumpLevel arguments.
     */
    void dump(File toFile, Archive42File.DumpLevel level) throws IOException;

}
