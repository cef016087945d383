/*
 * Backup event with no fields of its own; the source id, target id and isTarget flag come from
 * BackupMessage, and getRemoteId returns its serialVersionUID value.
 */
package com.ixlatra.service.ui.message;

public class BackupCompletedMessage extends BackupMessage implements IWebSocketEventMessage,
        IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = -5189388664046932985L;

    public BackupCompletedMessage() {
    }

    public BackupCompletedMessage(long sourceId, long targetId, boolean isTarget) {
        super(sourceId, targetId, isTarget);
    }

    public long getRemoteId() {
        return -5189388664046932985L;
    }

}
