package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/** The data key checksum of an archive did not match. */
public class DataKeyChecksumFailedEvent extends ABackupEntityEvent {

    private final String manifestPath;

    public DataKeyChecksumFailedEvent(IBackupEntity backupEntity, String manifestPath) {
        super(backupEntity);
        this.manifestPath = manifestPath;
    }

    public String getManifestPath() {
        return manifestPath;
    }
}
