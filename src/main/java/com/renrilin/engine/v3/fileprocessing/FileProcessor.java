/*
 * Runs one backup file event through session lookup, work tracking, data extraction and, on a
 * file-level failure, rollback and retry. processFile first builds a BlockDataProcessor that wraps
 * a FileDataPersister and a SendTaskSupplier, and hands it to extraction as the receiver of file
 * and block data. Before extraction it records an in-flight work item and a placeholder file chain
 * entry, tags the local file view, and lets the pipe delegate react. A FILE_ERROR from extraction
 * re-enqueues the file, removes the block view entries for blocks it already sent, and drops the
 * last file chain entry if it belongs to this file.
 */
package com.renrilin.engine.v3.fileprocessing;

import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.LocalIdentity;
import com.renrilin.engine.v3.dataextraction.DataExtractionService;
import com.renrilin.engine.v3.datapipe.BackupDataPipeTransaction;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.datapipe.IDataPipeDelegate;
import com.renrilin.engine.v3.datapipe.SendTaskSupplier;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSession.EnqueueResult;
import com.renrilin.engine.v3.datasession.BackupSessionActiveStats;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.engine.v3.datasession.FileProcessingStats;
import com.renrilin.engine.v3.fileactivity.BackupFileActivityEvent;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.localstorage.FileChainEntry;
import com.renrilin.engine.v3.localstorage.IFileChain.TxType;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.InFlightWorkItem;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.send.SendTaskHandler;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Time;

import java.io.File;
import java.util.List;
import java.util.Optional;

public class FileProcessor {

    private static final Logger log = LoggerFactory.getLogger(FileProcessor.class);

    private final ILocalStorageService localStorageService;
    private final DataExtractionService dataExtractionService;
    private final BackupSessionStateService backupSessionService;
    /**
     * Used only to check whether the event's file still exists, which decides the lastMod reported
     * to the pipe delegate.
     */
    protected FileUtilityService fileUtilityService = new FileUtilityService();
    private final SendTaskHandler sendTaskHandler;
    /**
     * Read once at construction and passed to every SendTaskSupplier this processor builds.
     */
    private final String userUid;

    public FileProcessor(
        ILocalStorageService localStorageService,
        DataExtractionService dataExtractionService,
        BackupSessionStateService backupSessionStateService,
        SendTaskHandler sendTaskHandler,
        LocalIdentity localIdentity
    ) {
        this.localStorageService = localStorageService;
        this.dataExtractionService = dataExtractionService;
        this.backupSessionService = backupSessionStateService;
        this.sendTaskHandler = sendTaskHandler;
        // The local user is read eagerly, so the identity must already have a local user when the
        // processor is created.
        this.userUid = localIdentity.getLocalUser().getUserUid();
    }

    /**
     * Returns APPLICATION_ERROR when the session is unknown, the failing tracking result when work
     * recording fails, the extraction result when it succeeds, and otherwise whatever the rollback
     * check yields.
     */
    public DataPipeResult processFile(
        BackupDataPipeTransaction transaction,
        BackupFileActivityEvent fileActivityEvent,
        PlanArchiveSpec planArchiveSpec,
        IDataPipeDelegate dataPipeDelegate,
        Control control
    ) {

        BackupSessionId sessionId = transaction.getSessionId();
        // Both ids are scoped to the session's plan; the parent id is used only for the progress
        // stats below.
        FileId fileId = FileId.getFileId(sessionId.getPlanUid(), fileActivityEvent.getFilePath());

        FileId parentFileId = FileId.getFileId(sessionId.getPlanUid(), fileActivityEvent.getPath().getParentPath());
        Optional<BackupSession> sessionRef = backupSessionService.getBackupSession(sessionId);
        if (sessionRef.isEmpty()) {
            log.error("Unable to get retrieve BackupSession for id {}", sessionId);
            return DataPipeResult.APPLICATION_ERROR;
        }

        // Build the extraction output pipeline for data processing
        IFileProcessingDelegate extractionOutputHandler = buildExtractionOutputPipeline(
                transaction,
                planArchiveSpec,
                fileId
                );

        // Record the in flight work item and file chain entry before extracting.
        DataPipeResult workTrackingResult = insertInFlightWorkAndFileChain(sessionRef.get(), fileId, fileActivityEvent, TxType.PLACEHOLDER, dataPipeDelegate);
        // Extraction never starts when tracking fails, and nothing recorded so far is undone here.
        if (!workTrackingResult.isSuccess()) {
            return workTrackingResult;
        }

        BackupSessionActiveStats activeStats = sessionRef.get().getBackupSessionActiveStats();
        // Stats are optional; when absent, extraction still runs and receives null.
        if(activeStats != null){
            //once extract() is called activeStats should be updated with the property being send/extracted
            FileProcessingStats sendingFileTodoStats = new FileProcessingStats(fileId, parentFileId,
                    FileType.toByte(fileActivityEvent.getFileType()), fileActivityEvent.getFilePath(), false,
                    fileActivityEvent.getLength(), fileActivityEvent.getLastMod());
            activeStats.setSendingFileTodoStats(sendingFileTodoStats);
            log.trace("setting sending todo file: {} length={}", fileActivityEvent.getFilePath(), fileActivityEvent.getLength());
        }

        // Extract the file data; the output is given to the extractionOutputHandler.
        DataPipeResult extractionResult = dataExtractionService.extract(
            sessionId,
            fileActivityEvent,
            planArchiveSpec,
            extractionOutputHandler,
            control,
            activeStats
        );

        // Successful results pass straight through; only failures reach the rollback check, which
        // acts on FILE_ERROR alone.
        return extractionResult.isSuccess() ? extractionResult : handleRollbackIfNeeded(sessionRef.get(), fileId, fileActivityEvent, extractionResult  );
    }

    /**
     * A fresh processor chain is built for every file, so no per-file state carries over between
     * calls.
     */
    private IFileProcessingDelegate buildExtractionOutputPipeline(
        BackupDataPipeTransaction transaction,
        PlanArchiveSpec planArchiveSpec,
        FileId fileId
    ) {

        SendTaskSupplier sendTaskSupplier = new SendTaskSupplier(sendTaskHandler, transaction, userUid);
        BackupSessionId backupSessionId = transaction.getSessionId();

        FileDataPersister fileDataPersister = new FileDataPersister(
            localStorageService,
            backupSessionId,
            fileId,
            sendTaskSupplier
        );

        // This is the delegate extraction calls; the persister and the transaction's in-flight
        // source block checksums are handed to it.
        IFileProcessingDelegate extractionOutputHandler = new BlockDataProcessor(
            planArchiveSpec,
            fileId,
            fileDataPersister,
            localStorageService,
            transaction.getSessionId().getDestinationGuid(),
            transaction.getInFlightSourceBlockChecksums()
        );

        return extractionOutputHandler;
    }

    /**
     * Called by processFile with TxType.PLACEHOLDER; any failing step returns APPLICATION_ERROR
     * and skips the steps after it.
     */
    private DataPipeResult insertInFlightWorkAndFileChain(BackupSession backupSession, FileId fileId, BackupFileActivityEvent event, TxType type, IDataPipeDelegate delegate) {
        InFlightWorkItem item = new InFlightWorkItem(fileId, event.getFilePath());
        if (!localStorageService.insertInFlightWorkAndUpdateFileChain(backupSession.getId(), item, type)) {
            log.warn("Unable to insert in flight work or update the file chain, backupSession={}, event={}", backupSession.getId(), event);
            return DataPipeResult.APPLICATION_ERROR;
        }

        // Add tag to local file view
        boolean tagResult;
        // Excluded events get the exclude tag instead of the session tag; both are keyed by file
        // path, session id and data sync UID.
        if (event.isExcluded()) {

            tagResult = localStorageService.localFileViewAddSessionExcludeTag(event.getFilePath(), backupSession.getId(), backupSession.getDataSyncUid());
        } else {

            tagResult = localStorageService.localFileViewAddSessionTag(event.getFilePath(), backupSession.getId(), backupSession.getDataSyncUid());
        }
        if (!tagResult) {
            log.warn("Unable to add session tag, backupSession={}, event={}", backupSession.getId(), event);
            return DataPipeResult.APPLICATION_ERROR;
        }

        log.debug("Entered FileChainEntry for fileId={}", fileId);

        long lastMod;
        File file = fileUtilityService.newFile(event.getFilePath());
        // If the file is gone from disk, the current time is reported instead of the event's
        // lastMod, e.g. a file deleted after the event was raised.
        if(fileUtilityService.fileActuallyExists(file)){
            lastMod = event.getLastMod();
        } else {
            // the file is not there, so use the current time as lastMod
            lastMod = Time.getNowInMillis();
        }

        // A non-success result from the delegate stops processFile before extraction.
        DataPipeResult result = delegate.afterInFlightWorkInserted(backupSession.getId(), event, lastMod);
        return result;
    }

    /**
     * Only FILE_ERROR triggers rollback; every other failure is returned unchanged.
     */
    private DataPipeResult handleRollbackIfNeeded(BackupSession session, FileId fileId, FileActivityEvent event, DataPipeResult extractionResult) {
        // Certain error types are handled here by rolling back the FileChain, deleting blocks, and excluding the file.

        // Only handle FILE_ERROR results.  Other results are either successful or non-recoverable
        if (!extractionResult.equals(DataPipeResult.FILE_ERROR)) {
            // Return successful results or non-recoverable errors
            return extractionResult;
        }

        return rollbackAndRequeue(session, fileId, event);
    }

    /**
     * Steps run in order (re-enqueue, block removal, chain removal), and the first failing step
     * returns APPLICATION_ERROR without running the rest, so an enqueue failure leaves all blocks
     * and chain entries in place.
     */
    DataPipeResult rollbackAndRequeue(BackupSession session, FileId fileId, FileActivityEvent event) {
        BackupSessionId bsid = session.getId();
        // Exclude the file from the active backup and enqueue it for a later retry.
        BackupSession.EnqueueResult result = session.enqueueWorkForRetry(event.getFilePath(), false, false);
        // A missing local file still counts as enqueued, so rollback continues for files deleted
        // during extraction.
        if (!EnqueueResult.SUCCESS.equals(result) && !EnqueueResult.LOCAL_FILE_NOT_FOUND_ERROR.equals(result)) {
            log.warn("Unable to exclude file for retry, backupSession={} event={}", bsid, event);
            return DataPipeResult.APPLICATION_ERROR;
        }

        // Blocks are removed before the chain is touched; if block removal fails, the chain entry
        // stays.
        DataPipeResult blockRollbackResult = rollbackPossiblyFailedBlocks(bsid, fileId);
        if (!blockRollbackResult.isSuccess()) {
            return blockRollbackResult;
        }

        // Rollback fileChain
        LocalStorageResult<FileChainEntry> maybeLastEntry = localStorageService.fileChainGetLastEntry(bsid);
        if (maybeLastEntry.isError()) {
            log.warn("Unable to get the last file chain entry for backupSession={}", bsid);
            return DataPipeResult.APPLICATION_ERROR;
        }

        if (maybeLastEntry.isPresent()) {
            // In order to protect against removing a file chain entry that isn't related to the
            // file that was partially processed before the error, confirm the fileId is the same
            // before deleting anything.
            FileId chainFileId = maybeLastEntry.get().getFileId();
            // A different fileId at the chain tail means this file added no entry, so removing it
            // would discard another file's record.
            if (fileId.equals(chainFileId)) {
                LocalStorageResult<FileChainEntry> removeResult = localStorageService.fileChainRemoveLastEntry(session.getId());
                if (removeResult.isError()) {
                    log.warn("Unable to remove last file chain entry for backupSession={}", bsid);
                    return DataPipeResult.APPLICATION_ERROR;
                }
            } else {
                // This can happen if an FileChainEntry is not added for the current file.  Not a problem.
                log.info("Not removing most recent file chain because its fileId={} does not match the current fileId={}",
                    chainFileId, fileId);
            }
        } else {
            log.info("Not removing most recent file chain because none are present while processing fileId={}", fileId);
        }

        // FILE_ERROR is returned even after a complete rollback, so callers still see that this
        // file failed.
        return DataPipeResult.FILE_ERROR;
    }

    /**
     * Looks up the file's in-flight item and removes each checksum it lists as sent from the
     * session's block view.
     */
    private DataPipeResult rollbackPossiblyFailedBlocks(BackupSessionId sessionId, FileId fileId) {
        // Rollback blocks from InFlightWork.sentBlockChecksums()
        LocalStorageResult<InFlightWorkItem> ifwEntry = localStorageService.inFlightWorkGet(sessionId, fileId);
        // Without the in-flight item there is no list of sent blocks, so rollback reports
        // APPLICATION_ERROR.
        if(!ifwEntry.isPresent()){
            log.info("Unable to roll back failed blocks, missing ifwEntry={}", ifwEntry);
            return DataPipeResult.APPLICATION_ERROR;
        }
        InFlightWorkItem ifw = ifwEntry.get();

        List<MD5Value> sentBlockChecksums = ifw.getSentBlockChecksums();
        // Stops at the first failed removal, leaving earlier removals in effect; an empty list
        // returns SUCCESS at once.
        for (MD5Value md5 : sentBlockChecksums) {
            if (!localStorageService.blockViewRemove(sessionId, md5)) {
                log.info("Unable to remove blockView for backupSession={} md5={}", sessionId, md5.asHex());
                return DataPipeResult.APPLICATION_ERROR;
            }
        }

        return DataPipeResult.SUCCESS;
    }
}
