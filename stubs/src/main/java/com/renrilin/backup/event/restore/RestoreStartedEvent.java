// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.restore;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.RestoreJob;

/** A restore started. */
public class RestoreStartedEvent extends ABackupEntityEvent {

    private final RestoreJob restoreJob;

    public RestoreStartedEvent(IBackupEntity backupEntity, RestoreJob restoreJob) {
        super(backupEntity);
        this.restoreJob = restoreJob;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }
}
