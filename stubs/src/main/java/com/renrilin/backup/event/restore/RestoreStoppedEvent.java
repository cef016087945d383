// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.restore;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

/** A restore stopped. */
public class RestoreStoppedEvent extends ABackupEntityEvent {

    private final RestoreStats restoreStats;
    private final RestoreJob restoreJob;

    public RestoreStoppedEvent(IBackupEntity backupEntity, RestoreStats restoreStats, RestoreJob restoreJob) {
        super(backupEntity);
        this.restoreStats = restoreStats;
        this.restoreJob = restoreJob;
    }

    public RestoreStats getRestoreStats() {
        return restoreStats;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }
}
