package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

import java.io.File;
import java.util.Collection;

/** A backup to a target stopped, and why. */
public class BackupStoppedEvent extends ABackupEntityEvent {

    private final BackupStopCode stopReasonCode;
    private final long backupSetId;
    private final Collection<File> retries;
    private final long numFailedFiles;

    public BackupStoppedEvent(IBackupEntity backupEntity, BackupStopCode stopReasonCode, long backupSetId,
            Collection<File> retries, long numFailedFiles) {
        super(backupEntity);
        this.stopReasonCode = stopReasonCode;
        this.backupSetId = backupSetId;
        this.retries = retries;
        this.numFailedFiles = numFailedFiles;
    }

    public BackupStopCode getStopReasonCode() {
        return stopReasonCode;
    }

    public long getBackupSetId() {
        return backupSetId;
    }

    public Collection<File> getRetries() {
        return retries;
    }

    public long getNumFailedFiles() {
        return numFailedFiles;
    }

    /** The backup ran to the end. */
    public boolean isCompleted() {
        return stopReasonCode.isComplete();
    }
}
