/*
 * Event signalling that a restore has started; the source, target and target flag are all held by
 * BackupMessage.
 */
package com.ixlatra.service.ui.message;

public class RestoreStartedMessage extends BackupMessage implements IWebSocketEventMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = 5180086487281262381L;

    public RestoreStartedMessage() {
    }

    /**
     * Passes all three values straight to BackupMessage.
     */
    public RestoreStartedMessage(long sourceId, long targetId, boolean isTarget) {
        super(sourceId, targetId, isTarget);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
