// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.OutOfSpaceStats;

/** A target ran out of space. */
public class OutOfSpaceEvent extends ABackupEntityEvent {

    private final OutOfSpaceStats outOfSpaceStats;

    public OutOfSpaceEvent(IBackupEntity backupEntity, OutOfSpaceStats outOfSpaceStats) {
        super(backupEntity);
        this.outOfSpaceStats = outOfSpaceStats;
    }

    public OutOfSpaceStats getOutOfSpaceStats() {
        return outOfSpaceStats;
    }
}
