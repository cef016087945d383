// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/** Maintenance of an entity's local cache ran. */
public class CacheMaintenanceEvent extends ABackupEntityEvent {

    public CacheMaintenanceEvent(IBackupEntity backupEntity) {
        super(backupEntity);
    }
}
