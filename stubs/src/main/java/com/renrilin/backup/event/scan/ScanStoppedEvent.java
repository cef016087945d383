// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.ABackupEvent;
import com.renrilin.backup.path.IScanStats;

/** A scan of a backup set stopped. */
public class ScanStoppedEvent extends ABackupEvent {

    private final boolean completed;
    private final IScanStats scanStats;

    public ScanStoppedEvent(long backupSetId, boolean completed, IScanStats scanStats) {
        super(backupSetId);
        this.completed = completed;
        this.scanStats = scanStats;
    }

    public boolean isCompleted() {
        return completed;
    }

    public IScanStats getScanStats() {
        return scanStats;
    }

    public long getBackupSetId() {
        return (Long) getSource();
    }
}
