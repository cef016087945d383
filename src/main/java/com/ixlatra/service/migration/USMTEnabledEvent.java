/*
 * Backup event carrying the backup set ID it was raised for; the ID goes to the base event and is
 * kept for getBackupSetId.
 */
package com.ixlatra.service.migration;

import com.renrilin.backup.event.ABackupEvent;
import com.renrilin.keys.BackupSetId;

public class USMTEnabledEvent extends ABackupEvent {
    private final BackupSetId backupSetId;

    USMTEnabledEvent(final BackupSetId backupSetId) {
        super(backupSetId);
        this.backupSetId = backupSetId;
    }

    public BackupSetId getBackupSetId() {
        return backupSetId;
    }

}
