// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;

/** Maintenance of an archive ran. */
public class ArchiveMaintenanceEvent extends ABackupEntityEvent {

    private final ArchiveMaintenanceStats stats;

    public ArchiveMaintenanceEvent(IBackupEntity backupEntity, ArchiveMaintenanceStats stats) {
        super(backupEntity);
        this.stats = stats;
    }

    public ArchiveMaintenanceStats getStats() {
        return stats;
    }
}
