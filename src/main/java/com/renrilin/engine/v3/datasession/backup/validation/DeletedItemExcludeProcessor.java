/*
 * Pages through the remote peer's list of deleted files for a backup session. For each entry it
 * decrypts the path and checks it against the plan's selection settings. Paths the settings are
 * not interested in become a file-activity event on the backup session. processDeletedFiles drives
 * the request loop and passes each entry to processDeletedFileInfo. A failed request or the first
 * failing entry ends the whole run with an error result, so later entries and pages are not
 * examined.
 */
package com.renrilin.engine.v3.datasession.backup.validation;

import static com.renrilin.engine.v3.datasession.backup.validation.ValidationResult.ValidationError.ENCRYPTION_ERROR;
import static com.renrilin.engine.v3.datasession.backup.validation.ValidationResult.ValidationError.MESSAGING_ERROR;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.protos.shared.v3.ValidationMessages;
import com.renrilin.protos.shared.v3.ValidationStructure;
import com.renrilin.transport.FileType;
import com.google.protobuf.ByteString;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

public class DeletedItemExcludeProcessor {
  private static final Logger log = LoggerFactory.getLogger(DeletedItemExcludeProcessor.class, "V3E::");

  private final ValidationMessenger messenger;
  private final BackupSession backupSession;
  private final BackupSessionId backupSessionId;
  private final RemotePeer peer;
  private final ICipherPair cipherPair;
  private final V3EngineSettingsService settingsService;
  /**
   * Not final and protected, so a subclass can replace the instance that turns the decrypted path
   * into an absolute OS path.
   */
  protected FileUtilityService fileUtilityService = new FileUtilityService();

  public DeletedItemExcludeProcessor(
    ValidationMessenger messenger, BackupSession backupSession,
    RemotePeer peer, ICipherPair cipherPair, V3EngineSettingsService settingsService) {
    this.messenger = Objects.requireNonNull(messenger);
    this.backupSession = Objects.requireNonNull(backupSession);
    // The id is read once here and supplies the plan uid, the request key and the log prefix for
    // every call.
    this.backupSessionId = this.backupSession.getId();
    this.peer = Objects.requireNonNull(peer);
    this.cipherPair = Objects.requireNonNull(cipherPair);
    this.settingsService = Objects.requireNonNull(settingsService);
  }

  /**
   * Returns noError only after the peer reports complete. A null response, or one carrying any
   * error entry, yields MESSAGING_ERROR, and an entry-level error is returned as is. Events
   * already enqueued for earlier entries stay enqueued when a later step fails.
   */
  public ValidationResult processDeletedFiles() {
    // A null token requests the first page; each later iteration passes the token from the
    // previous response.
    ByteString pageToken = null;
    boolean complete = false;
    log.info("{} Requesting deleted files, peer={}", backupSessionId, peer);
    while (!complete) {
      ValidationMessages.DeletedFilesResponseMessage resp =
        messenger.sendDeletedFilesRequestMessage(backupSessionId, pageToken, peer);
      if (resp == null) {
        log.warn("{} Received null response for deleted files request, peer={}", backupSessionId, peer);
        return ValidationResult.error(MESSAGING_ERROR);
      }
      if (resp.getErrorCount() > 0) {
        log.warn("{} Received error response for deleted files request, peer={}, response={}", backupSessionId, peer,
          resp);
        return ValidationResult.error(MESSAGING_ERROR);
      }
      log.debug("{} Received deleted files response, count={}, complete={}", backupSessionId,
        resp.getDeletedFilesCount(), resp.getComplete());

      PlanUid planUid = backupSessionId.getPlanUid();

      for (ValidationStructure.DeletedFileInfo file : resp.getDeletedFilesList()) {
        ValidationResult result = processDeletedFileInfo(file, planUid);
        if (result.isError()) {
          return result;
        }
      }

      pageToken = resp.getNextPageToken();
      // The loop ends only on the peer's complete flag, not on an empty page, so it keeps
      // requesting while the peer reports complete=false.
      complete = resp.getComplete();
    }
    return ValidationResult.noError();
  }

  /**
   * Returns ENCRYPTION_ERROR when the path is absent or cannot be decrypted. Otherwise it returns
   * noError, whether or not an event was enqueued.
   */
  private ValidationResult processDeletedFileInfo(
    ValidationStructure.DeletedFileInfo file,
    PlanUid planUid) {
    log.debug("Found deleted fileId={}, backupSessionId={}, peer={}", file.getFileId(), backupSessionId,
      peer);

    // hasEncryptedPath tells an unset field apart from an empty one, so only a missing field takes
    // the error branch below.
    byte[] encryptedPath = file.hasEncryptedPath()
      ? file.getEncryptedPath()
      .toByteArray()
      : null;
    if (encryptedPath == null) {
      log.warn("Encrypted path missing for fileId={}, backupSesionId={}, peer={}", file.getFileId(), backupSessionId,
        peer);
      return ValidationResult.error(ENCRYPTION_ERROR);
    }
    byte[] decryptedPathBytes;
    try {
      decryptedPathBytes = cipherPair.decrypt(encryptedPath);
    } catch (CryptoException e) {
      log.warn("Exception decrypting path for fileId={}, backupSessionId={}, peer={}", e, file.getFileId(),
        backupSessionId, peer);
      return ValidationResult.error(ENCRYPTION_ERROR);
    }
    // The decrypted bytes are read as UTF-8, and the same string feeds both the plan-scoped PathV3
    // and the native path below.
    String decryptedSafePath = new String(decryptedPathBytes, StandardCharsets.UTF_8);
    FileType fileType = FileType.valueOf(file.getSourceFileType());
    PathV3 path = new PathV3(decryptedSafePath, planUid, fileType.isDirectory(), true);
    // Optional.of throws on null, so this step needs the session id to carry a plan uid.
    boolean isInterested = settingsService.isInterested(Optional.of(planUid), path);
    if (!isInterested) {
      // The event carries the OS absolute form of the path, not the PathV3 used for the selection
      // check.
      String osNativePath = fileUtilityService.newFile(decryptedSafePath)
        .getAbsolutePath();
      log.debug("Removing excluded path={}, fileId={}, backupSessionId={}, peer={}", osNativePath, file.getFileId(),
        backupSessionId, peer);
      FileActivityEvent event =
        new FileActivityEvent(osNativePath, fileType, -1L, 0L, false);
      backupSession.enqueue(event);
    }
    return ValidationResult.noError();
  }
}
