// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/** The files backed up to an entity need scanning again, after an optional delay. */
public class RescanEvent extends ABackupEntityEvent {

    public RescanEvent(IBackupEntity backupEntity) {
        super(backupEntity);
    }

    private long delayMs;

    public long getDelayMs() {
        return delayMs;
    }

    public void setDelayMs(long delayMs) {
        this.delayMs = delayMs;
    }
}
