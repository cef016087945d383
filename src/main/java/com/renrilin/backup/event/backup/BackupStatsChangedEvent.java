package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/** A client's backup stats changed. */
public class BackupStatsChangedEvent extends ABackupEntityEvent {

    public BackupStatsChangedEvent(IBackupEntity backupEntity) {
        super(backupEntity);
    }
}
