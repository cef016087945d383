/*
 * Backup event with no fields of its own, relying on BackupMessage for its ids and flag;
 * getRemoteId returns the serialVersionUID value.
 */
package com.ixlatra.service.ui.message;

public class BackupStoppedMessage extends BackupMessage implements IWebSocketEventMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = 3717422843294518247L;

    public BackupStoppedMessage() {
    }

    public BackupStoppedMessage(long sourceId, long targetId, boolean isTarget) {
        super(sourceId, targetId, isTarget);
    }

    public long getRemoteId() {
        return 3717422843294518247L;
    }

}
