// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.restore;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.IFileVersion;

/** A file version was restored. */
public class FileRestoreDoneEvent extends AFileVersionEvent {

    public FileRestoreDoneEvent(IBackupEntity backupEntity, IFileVersion fileVersion) {
        super(backupEntity, fileVersion);
    }
}
