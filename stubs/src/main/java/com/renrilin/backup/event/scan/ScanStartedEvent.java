// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.ABackupEvent;

/** A scan of a backup set started. */
public class ScanStartedEvent extends ABackupEvent {

    public ScanStartedEvent(long backupSetId) {
        super(backupSetId);
    }

    public long getBackupSetId() {
        return (Long) getSource();
    }
}
