/*
 * Wraps one BackupStats object for transport; fromObject takes the other message's object by
 * reference, so both messages share it.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;

public class BackupStatsMessage extends JsonSerializerMessage implements IServiceMessage, IHttpMessage,
        IWebSocketEventMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = -2741557697774024931L;

    /**
     * Null when built with the no-argument constructor, until fromObject runs.
     */
    private BackupStats backupStats;

    public BackupStatsMessage() {
    }

    public BackupStatsMessage(BackupStats backupStats) {
        this.backupStats = backupStats;
    }

    public BackupStats getBackupStats() {
        return backupStats;
    }

    @Override
    public long getRemoteId() {
        return -2741557697774024931L;
    }

    @Override
    public void fromObject(Object o) {
        BackupStatsMessage msg = (BackupStatsMessage) o;
        this.backupStats = msg.backupStats;
    }

}
