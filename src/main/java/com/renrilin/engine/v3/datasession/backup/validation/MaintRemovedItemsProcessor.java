/*
 * Applies the items that server-side maintenance removed from a backup plan to this client's local
 * state, reading them page by page through the messenger and asking the server to clear the list
 * once every page is done. Each removed file path is decrypted and filtered by the optional
 * selection rules. Files that remain are enqueued for retry, after their ancestor directories.
 * Removed blocks are deleted from the local block view. State kept across pages is a bounded cache
 * of enqueued parent directories and a flag that triggers one full scan before the clear; any
 * error returns early, skipping both the scan and the clear.
 */
package com.renrilin.engine.v3.datasession.backup.validation;

import com.renrilin.crypto.MD5Value;
import com.renrilin.dataextraction.DataDecryptor;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.fileactivity.IFileActivityService;
import com.renrilin.engine.v3.fileactivity.scan.ScheduledScanReason;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathV3;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.protos.shared.v3.ValidationMessages;
import com.renrilin.protos.shared.v3.ValidationStructure;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public class MaintRemovedItemsProcessor {

    private final Logger log;
    private final BackupSession backupSession;
    private final BackupSessionId backupSessionId;
    private final ILocalStorageService localStorage;
    private final IFileActivityService fileActivityService;
    private final RemotePeer peer;
    private final PlanArchiveSpec planArchiveSpec;
    private final DataDecryptor dataDecryptor;
    private final ValidationMessenger messenger;
    /**
     * Absolute paths of parent directories already enqueued by this processor, shared across every
     * page and file of a run; the value is only a presence marker. Guava evicts entries beyond
     * MAX_CACHE_ENTRIES, so an evicted parent can be enqueued a second time.
     */
    private final Cache<String, Object> enqueuedParentDirectories;
    private static final int MAX_CACHE_ENTRIES = 200;

    // Set when a parent directory is found missing from the LFV; a full scan is then
    // rescheduled once processing is done.
    private boolean scanRequiredAfterProcessing = false;

    // Optional client PathSelectionRules. When present, removed items that are
    // EXCLUDED or DESELECTED need no work; all other removed items are enqueued.
    //
    // Without rules, every removed item is enqueued.
    @Nullable
    private final PathSelectionRules pathSelectionRules;

    /**
     * Builds the File objects used to turn decrypted paths into absolute ones and to walk up
     * ancestor directories; it is protected and non-final, so a subclass can replace it.
     */
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public MaintRemovedItemsProcessor(BackupSession backupSession,
                                      PlanArchiveSpec planArchiveSpec,
                                      ILocalStorageService localStorage,
                                      IFileActivityService fileActivityService,
                                      @Nullable PathSelectionRules pathSelectionRules,
                                      RemotePeer peer,
                                      ValidationMessenger messenger) {
        // Delegates with a new DataDecryptor; the package-private constructor takes one directly.
        this(backupSession, planArchiveSpec, localStorage, fileActivityService, pathSelectionRules, peer, messenger, new DataDecryptor());

    }

    @VisibleForTesting
        /* package */ MaintRemovedItemsProcessor(BackupSession backupSession,
                                                 PlanArchiveSpec planArchiveSpec,
                                                 ILocalStorageService localStorage,
                                                 IFileActivityService fileActivityService,
                                                 PathSelectionRules pathSelectionRules,
                                                 RemotePeer peer,
                                                 ValidationMessenger messenger,
                                                 DataDecryptor dataDecryptor) {
        // Every log line carries the backup session id as a prefix.
        log = LoggerFactory.getLogger(MaintRemovedItemsProcessor.class, "V3E::" + backupSession.getId().toString() + " ");
        this.backupSession = backupSession;
        this.backupSessionId = backupSession.getId();
        this.localStorage = localStorage;
        this.fileActivityService = fileActivityService;
        this.pathSelectionRules = pathSelectionRules;
        this.peer = peer;
        this.planArchiveSpec = planArchiveSpec;
        this.messenger = messenger;
        this.dataDecryptor = dataDecryptor;
        // Size-bounded only, with no expiry, so an entry stays until it is evicted for space.
        this.enqueuedParentDirectories = CacheBuilder.newBuilder().maximumSize(MAX_CACHE_ENTRIES).build();
    }

    /**
     * Pages through the removed items: the first request has no cursor, and each later request
     * sends the cursor returned by the previous page. For example, a page with nextEntryNum=40 and
     * a next item type, but not complete, leads to a second request starting there. The loop ends
     * when a page reports complete.
     */
    ValidationResult processMaintRemovedItems() {
        log.debug("PROCESSING MAINT REMOVED ITEMS.");
        // Both null means the server starts from the first entry.
        Integer startEntryNum = null;
        ValidationStructure.ItemType startEntryType = null;

        ValidationMessages.MaintRemovedItemsRetrieveResponseMessage resp;
        do {
            resp = messenger.sendMaintRemovedItemsRetrieveRequest(backupSessionId, startEntryNum, startEntryType, peer);

            // A null response means no reply arrived; the run stops before clearing, so the items
            // stay on the server.
            if (resp == null) {
                log.info("Unable to communicate with server while processing MaintRemovedItems.");
                return ValidationResult.error(ValidationResult.ValidationError.MESSAGING_ERROR);
            }

            if (resp.getErrorCount() > 0) {
                log.info("Received MaintRemovedItemsRetrieveResponseMessage with errors. errors={}", resp.getErrorList());
                return ValidationResult.error(ValidationResult.ValidationError.MESSAGING_ERROR);
            }

            // Files are handled before blocks within each page.
            ValidationResult result = processResponse(resp);
            if (result.isError()) {
                return result;
            }

            // The cursor is validated only after the page's items are applied, so an invalid
            // cursor still leaves that page's work done.
            result = checkState(resp);
            if (result.isError()) {
                return result;
            }

            // An absent field becomes null, which checkState has already accepted only when the
            // page is complete.
            startEntryNum = resp.hasNextEntryNum() ? resp.getNextEntryNum() : null;
            startEntryType = resp.hasNextItemType() ? resp.getNextItemType() : null;
        } while (!resp.getComplete());

        // Schedule a full scan to recover from LFV invariant violations if necessary.
        startScanIfNecessary();
        // Clearing happens only after every page succeeded and any needed scan was scheduled.
        return clearMaintRemovedItems();
    }

    private ValidationResult processResponse(ValidationMessages.MaintRemovedItemsRetrieveResponseMessage resp) {
        ValidationResult result = processMaintRemovedFiles(resp);
        if (result.isError()) {
            return result;
        }

        return processMaintRemovedBlocks(resp);
    }

    @VisibleForTesting
    ValidationResult processMaintRemovedBlocks(ValidationMessages.MaintRemovedItemsRetrieveResponseMessage resp) {
        // A page with no removed blocks is not an error.
        if (resp.getArchiveRemovedBlocksCount() <= 0) {
            return ValidationResult.noError();
        }

        List<ValidationStructure.MinimalBlockInfo> removedBlocks = resp.getArchiveRemovedBlocksList();

        log.debug("Processing MaintRemovedBlocks. numBlocks={}", removedBlocks.size());
        for (ValidationStructure.MinimalBlockInfo blockInfo : removedBlocks) {
            // The block's source checksum bytes become the key into the block view.
            MD5Value blockChecksum = new MD5Value(blockInfo.getSrcBlockChecksum().toByteArray());
            log.debug("Removing MaintRemovedBlock from DBV. blockChecksum={}", blockChecksum);

            // The first failed removal stops the loop with IO_ERROR; blocks already removed on
            // this page stay removed.
            boolean success = localStorage.blockViewRemove(backupSessionId, blockChecksum);

            if (!success) {
                log.info("Unable to remove MaintRemovedBlock from local storage.");
                return ValidationResult.error(ValidationResult.ValidationError.IO_ERROR);
            }
        }

        return ValidationResult.noError();
    }

    @VisibleForTesting
    ValidationResult processMaintRemovedFiles(ValidationMessages.MaintRemovedItemsRetrieveResponseMessage resp) {
        if (resp.getPlanRemovedLatestFileIdsCount() <= 0) {
            return ValidationResult.noError();
        }

        List<ValidationStructure.MinimalFileInfo> removedFiles = resp.getPlanRemovedLatestFileIdsList();

        if (removedFiles.size() == 0) {
            log.debug("Processing MaintRemovedFiles, no work");
        } else {
            log.info("Processing MaintRemovedFiles, numFiles={}", removedFiles.size());
        }

        // The first failing file stops the rest of the page and the whole run.
        for (ValidationStructure.MinimalFileInfo encryptedFileInfo : removedFiles) {
            byte[] encPath = encryptedFileInfo.getEncryptedPath().toByteArray();
            ValidationResult result = processRemovedFile(encPath);
            if (result.isError()) {
                return result;
            }
        }

        return ValidationResult.noError();
    }

    @VisibleForTesting
    ValidationResult processRemovedFile(byte[] encPath) {
        // A path that cannot be decrypted is ENCRYPTION_ERROR, which aborts the run rather than
        // skipping the file.
        Optional<String> asStr = dataDecryptor
                        .decryptFilePath(encPath, planArchiveSpec);

        if (asStr.isEmpty()) {
            log.info("Failed to decrypt path of MaintRemovedFile.");
            return ValidationResult.error(ValidationResult.ValidationError.ENCRYPTION_ERROR);
        }

        // Convert the decrypted path to an OS-native absolute path.
        String osNativePath = fileUtilityService.newFile(asStr.get()).getAbsolutePath();
        log.trace("Processing removed file. path={}", osNativePath);
        //
        // If path selection rules are available, skip EXCLUDED and DESELECTED items,
        // which need no work.
        //
        if (pathSelectionRules != null) {
            // The path is tied to this session's plan uid for rule matching.
            PathV3 path = new PathV3(osNativePath, backupSessionId.getPlanUid(), false, true);
            // Exclusion is tested first; an excluded path returns without reaching the selection
            // check.
            boolean isExcluded = pathSelectionRules.isExcluded(path, true);
            if (isExcluded) {
                log.debug("Removed file is excluded, no work to do for path={}", osNativePath);
                return ValidationResult.noError();
            }

            // A path counts as deselected only when it is neither selected nor a parent of a
            // selected path.
            boolean isDeselected = !pathSelectionRules.isSelectedOrParent(path);
            if (isDeselected) {
                log.debug("Removed file is no longer selected, no work to do for path={}", osNativePath);
                return ValidationResult.noError();
            }
        }

        //
        // Make sure the file's ancestor directories are enqueued before the file itself.
        //
        BackupSession.EnqueueResult enqueueResult = ensureRetryAncestry(osNativePath);

        // The removed file has no LFV entry, so there is nothing local to retry; this counts as
        // success.
        if (enqueueResult.equals(BackupSession.EnqueueResult.LOCAL_FILE_NOT_FOUND_ERROR)) {
            log.trace("Removed file not found in LFV, no work to do for path={}", osNativePath);
            return ValidationResult.noError();
        }

        // Any other result, such as a failed LFV read, becomes IO_ERROR.
        if (!enqueueResult.equals(BackupSession.EnqueueResult.SUCCESS)) {
            //
            // Error path: If we got some kind of other error from our ensureRetryAncestry calls, bubble up.
            //
            return ValidationResult.error(ValidationResult.ValidationError.IO_ERROR);
        }

        //
        // Enqueue the removed file itself for retry; a missing LFV entry is not an error.
        //
        enqueueResult = backupSession.enqueueWorkForRetry(osNativePath, true, false);

        // The file goes after its ancestors; a not-found result is tolerated here as well, so only
        // other enqueue results fail.
        if (!enqueueResult.equals(BackupSession.EnqueueResult.SUCCESS) &&
            !enqueueResult.equals(BackupSession.EnqueueResult.LOCAL_FILE_NOT_FOUND_ERROR)) {
            log.info("Unable to enqueue removed file. path={}, enqueueResult={}", osNativePath, enqueueResult);
            return ValidationResult.error(ValidationResult.ValidationError.IO_ERROR);
        }

        log.debug("Enqueued path={}, enqueueResult={}", osNativePath, enqueueResult);

        return ValidationResult.noError();
    }

    /**
     * Enqueues retry events for every ancestor directory of a removed file that is present in the LFV,
     * from the root down. Ancestors missing from the LFV mark that a full scan is required after processing.
     *
     * @return LOCAL_FILE_NOT_FOUND_ERROR if the file itself is not in the LFV, LOCALSTORAGERESULT_ERROR if an
     * LFV entry can't be read, SUCCESS otherwise
     */

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Function never reads filePath from disk, just calculates its ancestors.")

    BackupSession.EnqueueResult ensureRetryAncestry(String filePath) {
        // The file's own LFV entry is read first; ancestors are walked only for files the LFV
        // knows about.
        LocalStorageResult<LocalFile> localFileResult = localStorage.localFileViewGet(filePath);
        if (localFileResult.isError()) {
            log.warn("Unable to read LFV entry for file={}, err={}", filePath, localFileResult.getErrorCode());
            return BackupSession.EnqueueResult.LOCALSTORAGERESULT_ERROR;
        }

        // Skip the remainder of the function if the file is not present in the localFileView
        if (!localFileResult.isPresent()) {
            log.debug("No need to check ancestors since removed file not present in LFV, file={}", filePath);
            return BackupSession.EnqueueResult.LOCAL_FILE_NOT_FOUND_ERROR;
        }

        List<String> ancestorsToCreate = new ArrayList<String>();
        // Collects every ancestor up to the root; for "/a/b/c.txt" this gives "/a/b", "/a", "/"
        // and is reversed below to "/", "/a", "/a/b".
        File parentFile = fileUtilityService.newFile(filePath).getParentFile();
        while (parentFile != null) {
            ancestorsToCreate.add(parentFile.getAbsolutePath());
            parentFile = parentFile.getParentFile();
        }
        // Process ancestors from the root down.
        Collections.reverse(ancestorsToCreate);

        // Parents are enqueued root first, so each directory is queued before anything beneath it.
        for (String parentPath : ancestorsToCreate) {
            log.trace("Ensuring parentPath={} exists for filePath={}", parentPath, filePath);

            // Check local cache to see whether we've already enqueued this parent.
            if (enqueuedParentDirectories.getIfPresent(parentPath) != null) {
                log.trace("Already enqueued this parent, skipping parentPath={}", parentPath);
                continue;
            }

            // Each parent not in the cache costs one LFV read; a read error returns at once,
            // leaving the parents already enqueued in place.
            LocalStorageResult<LocalFile> parentLocalFileResult = localStorage.localFileViewGet(parentPath);
            if (parentLocalFileResult.isError()) {
                log.warn("Unable to read LFV entry for parentPath={}, err={}", parentPath, parentLocalFileResult.getErrorCode());
                return BackupSession.EnqueueResult.LOCALSTORAGERESULT_ERROR;
            }
            if (!parentLocalFileResult.isPresent()) {
                //
                // The parent is missing from the LFV while the file is present: the LFV is inconsistent,
                // so request a full scan after processing.
                //
                log.info("Parent directory of {} unexpectedly missing from LFV, parentPath={}", filePath, parentPath);
                // The loop continues so deeper ancestors are still enqueued; the flag stays set
                // for the rest of this processor's life.
                scanRequiredAfterProcessing = true;
                continue;
            }

            // The retry event is built from the parent's LFV entry.
            FileActivityEvent event =
                    ValidationRetryEventBuilder.buildRetryEvent(parentPath, parentLocalFileResult.get());
            // A failed enqueue is only logged and does not change the SUCCESS result.
            boolean enqueueSuccess = backupSession.enqueueImmediate(event);
            if (enqueueSuccess) {
                log.debug("Enqueued parentPath={}", parentPath);
                // Only successful enqueues are cached, so a failed parent is attempted again for
                // the next file under it.
                enqueuedParentDirectories.put(parentPath, true);
            } else {
                log.info("Unable to enqueue parentPath={}", parentPath);
            }
        }

        return BackupSession.EnqueueResult.SUCCESS;
    }

    /**
     * Schedules at most one full scan per run for the whole plan, whatever number of missing
     * parents set the flag; the flag is not reset afterwards.
     */
    void startScanIfNecessary() {
        if (scanRequiredAfterProcessing) {
            log.info("Detected an invariant violation inside the LFV, rescheduling a scan for planUid={}.", backupSessionId.getPlanUid());
            fileActivityService.rescheduleFullScanImmediately(backupSessionId.getPlanUid(), Optional.empty(), ScheduledScanReason.LFV_INCONSISTENCY_DETECTED, Optional.empty());
        }
    }

    @VisibleForTesting
    ValidationResult checkState(ValidationMessages.MaintRemovedItemsRetrieveResponseMessage resp) {
        // A valid page either carries a complete cursor (entry number and item type) or is marked
        // complete. For example, nextEntryNum=12 with no item type on a page that is not complete
        // returns ERROR, since the next request could not be formed.
        Integer nextEntryNum = resp.hasNextEntryNum() ? resp.getNextEntryNum() : null;
        ValidationStructure.ItemType nextEntryType = resp.hasNextItemType() ? resp.getNextItemType() : null;

        if ((nextEntryNum != null && nextEntryType != null) || (resp.hasComplete() && resp.getComplete())) {
            return ValidationResult.noError();
        } else {
            log.warn("Received MaintRemovedItemsRetrieveResponseMessage with invalid state. startEntryNum={}, startEntryType={}, !complete", nextEntryNum, nextEntryType);
            return ValidationResult.error(ValidationResult.ValidationError.ERROR);
        }
    }

    @VisibleForTesting
    ValidationResult clearMaintRemovedItems() {
        log.debug("Asking server to clear maint removed items.");
        ValidationMessages.MaintRemovedItemsClearResponse response = messenger.sendMaintRemovedItemsClearRequest(backupSessionId, peer);

        // Only a missing reply is a failure; errors inside the reply are logged and the result is
        // still noError.
        if (response == null) {
            log.info("Server didn't response to ClearMaintRemovedItemsRequest.");
            return ValidationResult.error(ValidationResult.ValidationError.MESSAGING_ERROR);
        }

        if (response.getErrorCount() > 0) {
            log.info("Server response to ClearMaintRemovedItemsRequest had errors. errors={}", response.getErrorList());
        }

        return ValidationResult.noError();
    }
}
