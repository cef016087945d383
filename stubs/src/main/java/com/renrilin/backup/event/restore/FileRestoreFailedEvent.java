// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.restore;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.IFileVersion;

/** A file version could not be restored. */
public class FileRestoreFailedEvent extends AFileVersionEvent {

    public FileRestoreFailedEvent(IBackupEntity backupEntity, IFileVersion fileVersion) {
        super(backupEntity, fileVersion);
    }
}
