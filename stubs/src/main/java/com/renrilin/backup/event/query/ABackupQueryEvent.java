// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.query;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.BackupQueryData;

/** The answer of an entity to a query about its archive. */
public abstract class ABackupQueryEvent extends ABackupEntityEvent {

    private final BackupQueryData backupQueryData;

    protected ABackupQueryEvent(IBackupEntity backupEntity, BackupQueryData backupQueryData) {
        super(backupEntity);
        this.backupQueryData = backupQueryData;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }
}
