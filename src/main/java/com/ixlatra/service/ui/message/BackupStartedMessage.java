/*
 * Backup event with no state of its own; unlike the completed and stopped events it is also tagged
 * IHttpMessage, and getRemoteId returns its serialVersionUID value.
 */
package com.ixlatra.service.ui.message;

public class BackupStartedMessage extends BackupMessage implements IHttpMessage, IWebSocketEventMessage,
        IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = -6301681972296750309L;

    public BackupStartedMessage() {
    }

    public BackupStartedMessage(long sourceId, long targetId, boolean isTarget) {
        super(sourceId, targetId, isTarget);
    }

    public long getRemoteId() {
        return -6301681972296750309L;
    }

}
