// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event;

/** The selected paths of a backup set changed. */
public class BackupSetPathsChangedEvent extends ABackupEvent {

    public BackupSetPathsChangedEvent(long backupSetId) {
        super(backupSetId);
    }

    public long getBackupSetId() {
        return (Long) getSource();
    }
}
