// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.IBackupEntity;

/** Backup to a target is not ready, and why. */
public class BackupNotReadyEvent extends ABackupEntityEvent {

    private final BackupNotReadyCode notReadyCode;

    public BackupNotReadyEvent(IBackupEntity backupEntity, BackupNotReadyCode notReadyCode) {
        super(backupEntity);
        this.notReadyCode = notReadyCode;
    }

    public BackupNotReadyCode getNotReadyCode() {
        return notReadyCode;
    }
}
