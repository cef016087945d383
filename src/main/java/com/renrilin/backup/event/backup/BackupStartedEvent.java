package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/** A backup to a target started. */
public class BackupStartedEvent extends ABackupEntityEvent {

    private final int numFilesTodo;
    private final long numBytesTodo;
    private final long backupSetId;

    public BackupStartedEvent(IBackupEntity backupEntity, int numFilesTodo, long numBytesTodo, long backupSetId) {
        super(backupEntity);
        this.numFilesTodo = numFilesTodo;
        this.numBytesTodo = numBytesTodo;
        this.backupSetId = backupSetId;
    }

    public int getNumFilesTodo() {
        return numFilesTodo;
    }

    public long getNumBytesTodo() {
        return numBytesTodo;
    }

    public long getBackupSetId() {
        return backupSetId;
    }
}
