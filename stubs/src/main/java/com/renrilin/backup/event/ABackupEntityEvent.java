// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event;

import com.renrilin.backup.IBackupEntity;

/** A backup event about one backup entity. */
public abstract class ABackupEntityEvent extends ABackupEvent {

    private final IBackupEntity backupEntity;

    protected ABackupEntityEvent(IBackupEntity backupEntity) {
        super(backupEntity);
        this.backupEntity = backupEntity;
    }

    public IBackupEntity getBackupEntity() {
        return backupEntity;
    }
}
