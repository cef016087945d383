package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/** The data key of an archive was checked against ours. */
public class DataKeyChangedEvent extends ABackupEntityEvent {

    private final boolean match;
    private final String manifestPath;

    public DataKeyChangedEvent(IBackupEntity backupEntity, boolean match, String manifestPath) {
        super(backupEntity);
        this.match = match;
        this.manifestPath = manifestPath;
    }

    public boolean isMatch() {
        return match;
    }

    public String getManifestPath() {
        return manifestPath;
    }
}
