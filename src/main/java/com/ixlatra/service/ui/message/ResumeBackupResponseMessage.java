/*
 * Reply to a resume request that holds either the resumed backup set ids or an error code with a
 * message, depending on which constructor built it. The constructor that is not used leaves its
 * fields null, so a success has a null error and a failure has null ids.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.service.backup.pause.PauseBackupResult;

import java.util.HashSet;
import java.util.Set;

public class ResumeBackupResponseMessage extends JsonResponseMessage implements IServiceMessage, IHttpMessage,
    IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = 8259532656331052546L;
    private Set<Long> backupSetIds;
    private PauseBackupResult.PauseBackupError error;
    private String errorMessage;

    // Serialized
    public ResumeBackupResponseMessage() {
    }

    public ResumeBackupResponseMessage(final Set<Long> backupSetIds) {
        // Copies the caller's set into a new HashSet, so later changes to the argument do not
        // alter the message. A null argument throws NullPointerException.
        this.backupSetIds = new HashSet<Long>(backupSetIds);
    }

    public ResumeBackupResponseMessage(final PauseBackupResult.PauseBackupError error, final String errorMessage) {
        this.error = error;
        this.errorMessage = errorMessage;
    }

    public Set<Long> getBackupSetIds() {
        return this.backupSetIds;
    }

    public PauseBackupResult.PauseBackupError getError() {
        return this.error;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    @Override
    public void fromObject(final Object o) {
        final ResumeBackupResponseMessage msg = (ResumeBackupResponseMessage) o;
        // Unlike the constructor, this shares the source message's set instead of copying it.
        this.backupSetIds = msg.getBackupSetIds();
        this.error = msg.getError();
        this.errorMessage = msg.getErrorMessage();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
