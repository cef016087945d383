// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.query;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/** The versions of a file, as asked for. */
public class AllVersionsEvent extends ABackupQueryEvent {

    private final VersionSet versionSet;

    public AllVersionsEvent(IBackupEntity backupEntity, BackupQueryData backupQueryData, VersionSet versionSet) {
        super(backupEntity, backupQueryData);
        this.versionSet = versionSet;
    }

    public VersionSet getVersionSet() {
        return versionSet;
    }
}
