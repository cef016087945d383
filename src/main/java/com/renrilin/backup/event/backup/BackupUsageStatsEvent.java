package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.save.BackupUsageStats;

/** A client has new usage stats, maybe for the authority. */
public class BackupUsageStatsEvent extends ABackupEntityEvent {

    private final BackupUsageStats backupUsageStats;
    private final boolean sendToAuthority;

    public BackupUsageStatsEvent(IBackupEntity backupEntity, BackupUsageStats backupUsageStats, boolean sendToAuthority) {
        super(backupEntity);
        this.backupUsageStats = backupUsageStats;
        this.sendToAuthority = sendToAuthority;
    }

    public BackupUsageStats getBackupUsageStats() {
        return backupUsageStats;
    }

    public boolean isSendToAuthority() {
        return sendToAuthority;
    }
}
