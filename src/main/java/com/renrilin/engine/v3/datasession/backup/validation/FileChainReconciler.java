/*
 * Compares the client's file chain for a backup session with the last entry the server recorded,
 * and decides whether the session is clear or must recover. When the server's last entry lies
 * earlier in the client's chain, each file after it is replayed. Its sent-block checksums are
 * checked with the peer in batches of up to 1000, and blocks the peer lacks are removed from the
 * local block view. The file is then re-enqueued for retry unless the settings now exclude it.
 * Work runs in chain order and stops at the first error, and changes already made to the block
 * view or the queue are kept.
 */
package com.renrilin.engine.v3.datasession.backup.validation;

import static com.renrilin.engine.v3.datasession.BackupSession.EnqueueResult.LOCAL_FILE_NOT_FOUND_ERROR;
import static com.renrilin.engine.v3.datasession.BackupSession.EnqueueResult.SUCCESS;
import static com.renrilin.engine.v3.datasession.backup.validation.ValidationResult.ValidationError.IO_ERROR;
import static com.renrilin.engine.v3.datasession.backup.validation.ValidationResult.ValidationError.MESSAGING_ERROR;
import static com.renrilin.protos.client.V3LocalStorage.BackupSessionDataRecord.ValidationState.FC_CLEAR;
import static com.renrilin.protos.client.V3LocalStorage.BackupSessionDataRecord.ValidationState.RECOVER;

import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSession.EnqueueResult;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.localstorage.FileChainEntry;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.InFlightWorkItem;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.localstorage.leveldb.ClientFileChainIterator;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.PathV3;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.protos.shared.v3.ValidationMessages.BlockContainmentCheckResponseMessage;
import com.renrilin.protos.shared.v3.ValidationStructure.MinimalBlockInfo;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class FileChainReconciler {
  /**
   * Upper bound on checksums per containment-check request; a list at or below this size goes as a
   * single batch.
   */
  private static final int SENT_BLOCK_CHECKSUMS_BATCH_SIZE = 1000;

  private final Logger log;
  private final RemotePeer peer;
  private final ILocalStorageService localStorage;
  private final BackupSessionId backupSessionId;
  private final BackupSession backupSession;
  private final ValidationMessenger messenger;
  private final V3EngineSettingsService settingsService;

  /**
   * Non-final and protected, so a subclass can replace the instance that builds File objects for
   * the exclusion check.
   */
  protected FileUtilityService fileUtilityService;

  FileChainReconciler(
    BackupSession backupSession, ILocalStorageService localStorage,
    RemotePeer peer, ValidationMessenger messenger, V3EngineSettingsService settingsService) {
    this.fileUtilityService = new FileUtilityService();

    this.log = LoggerFactory.getLogger(FileChainReconciler.class, "V3E::" + backupSession.getId()
        .toString() + " ");

    this.backupSession = backupSession;
    this.backupSessionId = backupSession.getId();
    this.localStorage = localStorage;
    this.peer = peer;
    this.messenger = messenger;
    this.settingsService = settingsService;
  }

  /**
   * There are three outcomes. Equal last entries give FC_CLEAR at once, and a server entry absent
   * from the client chain gives RECOVER. Otherwise the tail after the server entry is replayed,
   * and FC_CLEAR is returned if that succeeds. A null server entry with an empty client chain
   * counts as equal, because Arrays.equals treats two nulls as equal.
   */
  ValidationResult reconcileBackupSession(byte[] serverLastFileChainEntry) {
    log.debug("PERFORMING RECONCILIATION.");
    ClientLastFileChainEntry clientLastEntry = getClientLastFileChainEntry();
    if (clientLastEntry.error) {
      log.warn("Unable to get last fileChain entry from client tables.");
      return ValidationResult.error(IO_ERROR);
    }
    if (clientLastEntry.matches(serverLastFileChainEntry)) {
      log.debug("File Chain entries match.");
      return ValidationResult.of(FC_CLEAR);
    } else if (!clientFileChainContainsEntry(serverLastFileChainEntry)) {
      log.info("Client file chain does not contain servers last entry.");
      return ValidationResult.of(RECOVER);
    }

    ValidationResult result = processFailedFiles(serverLastFileChainEntry);
    if (result.isError()) {
      return result;
    }

    log.debug("Reconciliation successful.");
    return ValidationResult.of(FC_CLEAR);
  }

  @VisibleForTesting
  ClientLastFileChainEntry getClientLastFileChainEntry() {
    LocalStorageResult<FileChainEntry> result = localStorage.fileChainGetLastEntry(backupSessionId);
    if (result.isError()) {
      return new ClientLastFileChainEntry(null, true);
    }
    FileChainEntry fileChainEntry = result.get();
    if (fileChainEntry == null) {
      return new ClientLastFileChainEntry(null, false);
    }
    MD5Value md5 = fileChainEntry.getRollingChecksum();
    byte[] entry;
    if (md5 == null) {
      entry = null;
    } else {
      entry = md5.array();
    }
    return new ClientLastFileChainEntry(entry, false);
  }

  @VisibleForTesting
  boolean clientFileChainContainsEntry(byte[] entry) {
    if (entry == null) {
      return true;
    }
    LocalStorageResult<Boolean> result = localStorage.fileChainHasChecksum(backupSessionId, new MD5Value(entry));
    if (result.isError()) {
      log.warn("Unable to execute contains check on fileChain. Returning !contains.");
      return false;
    }
    return result.get();
  }

  @VisibleForTesting
  ValidationResult processFailedFiles(byte[] serverLastFileChainEntry) {
    log.debug("Processing files that the server missed last run.");
    try {
      try (ClientFileChainIterator iter = localStorage.fileChainIterator(backupSessionId)) {
        boolean success = seekToStartPoint(iter, serverLastFileChainEntry);
        if (!success) {
          return ValidationResult.error(IO_ERROR);
        }
        // An empty tail after the seek returns IO_ERROR, even though the last entries differed.
        if (!iter.valid()) {
          return ValidationResult.error(IO_ERROR);
        }

        while (iter.valid()) {
          FileId fileId = iter.value()
            .getFileId();
          ValidationResult result = processFailedFile(fileId);
          if (result.isError()) {
            return result;
          }
          iter.next();
        }
      }
    } catch (Exception e) {
      log.info("Unable to complete processing of failed files. message={}", e.toString());
      return ValidationResult.error(IO_ERROR);
    }

    return ValidationResult.noError();
  }

  /**
   * Leaves the iterator on the first entry the server has not seen. For a null checksum that is
   * the chain's first entry; otherwise it is the entry right after the match. Returns false when
   * nothing matches or the re-check fails.
   */
  private boolean seekToStartPoint(ClientFileChainIterator iter, byte[] entryChecksum) throws IOException {
    if (entryChecksum == null) {
      iter.seekToFirst();
      return true;
    }

    boolean success = seekToEntry(iter, entryChecksum);
    if (!success) {
      log.warn("Unable to seek to serverLastFileChainEntry when it should be present.");
      return false;
    }

    // The iterator must still hold the matched entry before it steps past it; a mismatch aborts
    // the replay.
    success = Arrays.equals(entryChecksum, iter.value()
      .getRollingChecksum()
      .array());
    if (!success) {
      log.warn("Iterator value did not match expected.");
      return false;
    }

    iter.next();
    return true;
  }

  /**
   * Scans backwards from the newest entry, so when a checksum occurs more than once the latest
   * occurrence is chosen. Entries without a rolling checksum are skipped.
   */
  private boolean seekToEntry(ClientFileChainIterator iter, byte[] entryChecksum) throws IOException {
    iter.seekToLast();
    while (iter.valid()) {
      FileChainEntry value = iter.value();
      MD5Value checksum = value.getRollingChecksum();
      if (checksum != null && Arrays.equals(entryChecksum, checksum.array())) {
        return true;
      }
      iter.prev();
    }

    return false;
  }

  @VisibleForTesting
  ValidationResult processFailedFile(FileId fileId) {
    LocalStorageResult<InFlightWorkItem> rv = this.localStorage.inFlightWorkGet(backupSessionId, fileId);
    if (rv.isError() || !rv.isPresent()) {
      log.warn("Unable to get InFlightWork for file that failed to send previously. fileId={}", fileId);
      return ValidationResult.error(IO_ERROR);
    }

    InFlightWorkItem inFlightWork = rv.get();
    log.debug("Processing failed file. fileId={}, path={}", fileId, inFlightWork.getPath());

    ValidationResult result = processSentBlockChecksums(inFlightWork);
    if (result.isError()) {
      return result;
    }

    // check to see whether the file is excluded before we try to enqueue it for send again
    boolean isExcluded = !settingsService.isInterested(Optional.of(backupSessionId.getPlanUid()),
      new PathV3(fileUtilityService.newFile(inFlightWork.getPath())));
    if (isExcluded) {
      log.debug("File is not selected, skipping. fileId={}, path={}", fileId, inFlightWork.getPath());
      return ValidationResult.noError();
    }

    EnqueueResult eResult =
      backupSession.enqueueWorkForRetry(inFlightWork.getPath(), true, true);
    // A file no longer present locally counts as handled; every other non-SUCCESS result fails the
    // run.
    if (!SUCCESS.equals(eResult) && !LOCAL_FILE_NOT_FOUND_ERROR.equals(eResult)) {
      log.warn("Unable to enqueueWorkForRetry a file that failed to send previously. result={}, fileId={}, path={}",
        eResult,
        fileId,
        inFlightWork.getPath());
      return ValidationResult.error(IO_ERROR);
    }
    return ValidationResult.noError();
  }

  @VisibleForTesting
  ValidationResult processSentBlockChecksums(InFlightWorkItem inFlightWork) {
    if (inFlightWork.getSentBlockChecksums()
      .isEmpty()) {
      return ValidationResult.noError();
    }

    log.debug("Processing sent block checksums for file {}", inFlightWork.getPath());

    int firstEntryIndex = 0;
    SentBlockChecksumsBatch batch;
    do {
      batch = getSentBlockChecksumBatch(inFlightWork, firstEntryIndex);
      firstEntryIndex = batch.firstEntryIndexOfNextBatch;
      ValidationResult result = processBlocks(inFlightWork.getFileId(), batch);
      if (result.isError()) {
        return result;
      }

    } while (!batch.isFinalBatch);

    return ValidationResult.noError();
  }

  @VisibleForTesting
  SentBlockChecksumsBatch getSentBlockChecksumBatch(InFlightWorkItem work, int firstEntryIndex) {
    List<MD5Value> allSentBlockChecksums = work.getSentBlockChecksums();
    if (allSentBlockChecksums.size() <= SENT_BLOCK_CHECKSUMS_BATCH_SIZE) {
      return new SentBlockChecksumsBatch(allSentBlockChecksums);
    }

    int remaining = allSentBlockChecksums.size() - firstEntryIndex + 1;
    int firstEntryNextBatch = firstEntryIndex + SENT_BLOCK_CHECKSUMS_BATCH_SIZE;
    if (remaining <= SENT_BLOCK_CHECKSUMS_BATCH_SIZE) {
      // subList returns a view backed by the in-flight list, not a copy.
      List<MD5Value> batch = allSentBlockChecksums.subList(firstEntryIndex, allSentBlockChecksums.size());
      return new SentBlockChecksumsBatch(batch);
    } else {
      List<MD5Value> batch = allSentBlockChecksums.subList(firstEntryIndex, firstEntryNextBatch);
      return new SentBlockChecksumsBatch(batch, firstEntryNextBatch);
    }
  }

  @VisibleForTesting
  ValidationResult processBlocks(FileId fileId, SentBlockChecksumsBatch batch) {
    BlockContainmentCheckResponseMessage response =
      messenger.sendBlockContainmentCheckRequest(backupSessionId, batch, peer);

    if (response == null) {
      log.warn("Unable to verify block containment with server during reconciliation.");
      return ValidationResult.error(MESSAGING_ERROR);
    } else if (response.getErrorCount() > 0) {
      log.info(
        "Received BlockContainmentCheckResponseMessage with errors. errors={}",
        response.getErrorList());
    }

    List<MinimalBlockInfo> missingBlockChecksums = response.getMissingBlockChecksumsList();
    if (missingBlockChecksums == null || missingBlockChecksums.isEmpty()) {
      log.debug("Found no missing blocks for fileId={}", fileId);
      return ValidationResult.noError();
    } else {
      return processMissingBlocks(missingBlockChecksums);
    }
  }

  @VisibleForTesting
  ValidationResult processMissingBlocks(List<MinimalBlockInfo> missingBlockChecksums) {
    List<MD5Value> missingBlockMD5s =
      missingBlockChecksums.stream()
        .map(x -> new MD5Value(x.getSrcBlockChecksum()
          .toByteArray()))
        .collect(Collectors.toList());

    for (MD5Value md5 : missingBlockMD5s) {
      log.debug("Removing missing block from local blockView. md5={}", md5);
      if (!this.localStorage.blockViewRemove(backupSessionId, md5)) {
        log.warn("Unable to remove missing block from local block view. md5={}", md5);
        return ValidationResult.error(IO_ERROR);
      }
    }
    return ValidationResult.noError();
  }

  @VisibleForTesting
  static class ClientLastFileChainEntry {
    final byte[] entry;
    final boolean error;

    public ClientLastFileChainEntry(byte[] entry, boolean error) {
      this.entry = entry;
      this.error = error;
    }

    boolean matches(byte[] serverLastFileChainEntryBytes) {
      return Arrays.equals(this.entry, serverLastFileChainEntryBytes);
    }
  }

  /**
   * One slice of sent-block checksums plus the index where the next slice starts. Only
   * isFinalBatch ends the loop in processSentBlockChecksums, and firstEntryIndexOfNextBatch is
   * UNSET_INDEX on a final batch.
   */
  static class SentBlockChecksumsBatch {
    static final int UNSET_INDEX = -1;
    final List<MD5Value> sentBlockChecksums;
    final int firstEntryIndexOfNextBatch;
    final boolean isFinalBatch;

    SentBlockChecksumsBatch(List<MD5Value> sentBlockChecksums) {
      this.sentBlockChecksums = sentBlockChecksums;
      this.firstEntryIndexOfNextBatch = UNSET_INDEX;
      this.isFinalBatch = true;
    }

    SentBlockChecksumsBatch(List<MD5Value> sentBlockChecksums, int firstEntryIndexOfNextBatch) {
      this.sentBlockChecksums = sentBlockChecksums;
      this.firstEntryIndexOfNextBatch = firstEntryIndexOfNextBatch;
      this.isFinalBatch = false;
    }
  }
}
