// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event;

import com.renrilin.backup.IBackupEntity;

/** Backup to a target became ready. */
public class BackupReadyEvent extends ABackupEntityEvent {

    public BackupReadyEvent(IBackupEntity backupEntity) {
        super(backupEntity);
    }
}
