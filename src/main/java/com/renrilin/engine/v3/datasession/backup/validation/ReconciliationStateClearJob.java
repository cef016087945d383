/*
 * Resets a backup session's file-chain reconciliation state in a fixed order: the server's file
 * chain through the messenger, then the local file chain, then the local in-flight work. Each step
 * stops the sequence on failure and returns its error, so local state is reset only after the
 * server has cleared its chain.
 */
package com.renrilin.engine.v3.datasession.backup.validation;

import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.protos.shared.v3.ValidationMessages;

public class ReconciliationStateClearJob {

    private final Logger log;
    private final ILocalStorageService localStorage;
    private final RemotePeer peer;
    private final BackupSessionId backupSessionId;
    private final ValidationMessenger messenger;

    public ReconciliationStateClearJob(BackupSessionId backupSessionId,
                                   ILocalStorageService localStorage,
                                   RemotePeer peer,
                                   ValidationMessenger messenger) {
        // Log lines are filed under the FileChainReconciler class and prefixed with the session
        // id.
        log = LoggerFactory.getLogger(FileChainReconciler.class, "V3E::" + backupSessionId.toString() + " ");
        this.localStorage = localStorage;
        this.peer = peer;
        this.backupSessionId = backupSessionId;
        this.messenger = messenger;
    }

    /**
     * The server clear comes first; if it fails, both local stores keep their state.
     */
    ValidationResult resetReconciliationState() {
        log.debug("CLEARING RECONCILIATION STATE.");

        ValidationResult result = clearServerFileChain();
        if (result.isError()) {
            return result;
        }

        result = clearClientFileChain();
        if (result.isError()) {
            return result;
        }

        return clearInFlightWork();
    }

    private ValidationResult clearServerFileChain() {
        ValidationMessages.FileChainClearResponseMessage response = messenger.sendFileChainClearRequest(backupSessionId, peer);

        // No reply is MESSAGING_ERROR; a reply listing errors is the generic ERROR, while local
        // failures further on give IO_ERROR.
        if (response == null) {
            log.warn("Unable to clear server file chain.");
            return ValidationResult.error(ValidationResult.ValidationError.MESSAGING_ERROR);
        }

        if (response.getErrorCount() > 0) {
            log.warn("Server failed to clear file chain. errors={}", response.getErrorList());
            return ValidationResult.error(ValidationResult.ValidationError.ERROR);
        }

        return ValidationResult.noError();
    }

    private ValidationResult clearClientFileChain() {
        // A false result after the server chain was cleared returns IO_ERROR, and in-flight work
        // is then left untouched.
        boolean success = localStorage.fileChainReset(backupSessionId);

        if (!success) {
            log.warn("Unable to clear client file chain after clearing servers.");
            return ValidationResult.error(ValidationResult.ValidationError.IO_ERROR);
        }

        return ValidationResult.noError();
    }

    private ValidationResult clearInFlightWork() {
        // Last step; its result is the result of the whole reset.
        boolean success = localStorage.inFlightWorkReset(backupSessionId);

        if (!success) {
            log.warn("Unable to clear InFlightWork.");
            return ValidationResult.error(ValidationResult.ValidationError.IO_ERROR);
        }

        return ValidationResult.noError();
    }
}
