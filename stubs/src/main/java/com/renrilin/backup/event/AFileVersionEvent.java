// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.manifest.IFileVersion;

/** A backup event about one version of a file. */
public abstract class AFileVersionEvent extends ABackupEntityEvent {

    private final IFileVersion fileVersion;

    protected AFileVersionEvent(IBackupEntity backupEntity, IFileVersion fileVersion) {
        super(backupEntity);
        this.fileVersion = fileVersion;
    }

    public IFileVersion getFileVersion() {
        return fileVersion;
    }
}
