package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.IBackupFile;

/** A file was recorded as removed in the archive. */
public class FileRemoveDoneEvent extends ABackupEntityEvent {

    private final IBackupFile backupFile;

    public FileRemoveDoneEvent(IBackupEntity backupEntity, IBackupFile backupFile) {
        super(backupEntity);
        this.backupFile = backupFile;
    }

    public IBackupFile getBackupFile() {
        return backupFile;
    }
}
