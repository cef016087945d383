/*
 * Reports whether pausing a backup is allowed. Each constructor fills a different subset of
 * fields: a set id with a flag, a set of allowed pause types, or an error with its text. Fields a
 * constructor does not set stay null, and pauseAllowed stays false.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.identity.BackupSetType;
import com.renrilin.service.backup.pause.PauseBackupResult;

import java.util.HashSet;
import java.util.Set;

public class PauseBackupAllowedResponseMessage extends JsonResponseMessage implements IServiceMessage, IHttpMessage, IHttpNoAuthLegacyMessage,
        IWebSocketEventMessage {
    private static final long serialVersionUID = 3005084219005435749L;

    private Long backupSetId;
    private boolean pauseAllowed;
    private Set<String> pauseTypesAllowed;
    private PauseBackupResult.PauseBackupError error;
    private String errorMessage;

    public PauseBackupAllowedResponseMessage() {
    }

    /**
     * Leaves pauseTypesAllowed, error and errorMessage null.
     */
    public PauseBackupAllowedResponseMessage(final long backupSetId, final boolean pauseAllowed) {
        this.backupSetId = backupSetId;
        this.pauseAllowed = pauseAllowed;
    }

    /**
     * Copies the given set, which must not be null. The flag is true only when the set holds
     * BackupSetType.BACKUP's key, so a set without that key still yields pauseAllowed false.
     */
    public PauseBackupAllowedResponseMessage(final Set<String> pauseTypesAllowed) {
        this.pauseTypesAllowed = new HashSet<String>(pauseTypesAllowed);
        this.pauseAllowed = pauseTypesAllowed.contains(BackupSetType.BACKUP.getKey());
    }

    /**
     * pauseAllowed stays false and backupSetId null in this error form.
     */
    public PauseBackupAllowedResponseMessage(final PauseBackupResult.PauseBackupError error, final String errorMessage) {
        this.error = error;
        this.errorMessage = errorMessage;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    /**
     * Autoboxes the primitive, so this never returns null.
     */
    public Boolean getPauseAllowed() {
        return pauseAllowed;
    }

    public Set<String> getPauseTypesAllowed() {
        // only the set-based constructor fills this in
        return pauseTypesAllowed == null ? null : new HashSet<>(pauseTypesAllowed);
    }

    public PauseBackupResult.PauseBackupError getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void fromObject(Object o) {
        PauseBackupAllowedResponseMessage msg = (PauseBackupAllowedResponseMessage) o;
        backupSetId = msg.getBackupSetId();
        pauseAllowed = msg.getPauseAllowed();
        // The getter returns a fresh copy, so this instance does not share its set with msg.
        pauseTypesAllowed = msg.getPauseTypesAllowed();
        error = msg.getError();
        errorMessage = msg.getErrorMessage();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
