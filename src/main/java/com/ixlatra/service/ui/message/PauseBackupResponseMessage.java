/*
 * Answers a pause request either with the ids of the backup sets paused or with an error and its
 * message. The constructor chosen decides which fields are filled, and the rest stay null.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.service.backup.pause.PauseBackupResult;

import java.util.HashSet;
import java.util.Set;

public class PauseBackupResponseMessage extends JsonResponseMessage implements IServiceMessage, IHttpMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = -5060975610397916340L;

    private Set<Long> backupSetIds;
    private PauseBackupResult.PauseBackupError error;
    private String errorMessage;

    public PauseBackupResponseMessage() {
    }

    public PauseBackupResponseMessage(final Set<Long> backupSetIds) {
        // Copies the caller's set, so later changes to it do not show here; a null argument throws
        // NullPointerException.
        this.backupSetIds = new HashSet<Long>(backupSetIds);
    }

    public PauseBackupResponseMessage(final PauseBackupResult.PauseBackupError error, final String errorMessage) {
        this.error = error;
        this.errorMessage = errorMessage;
    }

    /**
     * Returns the internal set itself, so callers can modify it.
     */
    public Set<Long> getBackupSetIds() {
        return backupSetIds;
    }

    public PauseBackupResult.PauseBackupError getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void fromObject(Object o) {
        PauseBackupResponseMessage msg = (PauseBackupResponseMessage) o;
        // Takes the other message's set by reference, so both instances then share it.
        backupSetIds = msg.getBackupSetIds();
        error = msg.getError();
        errorMessage = msg.getErrorMessage();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
