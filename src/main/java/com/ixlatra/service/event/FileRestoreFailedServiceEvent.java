package com.ixlatra.service.event;

import com.renrilin.backup.manifest.IFileVersion;

/**
 * A file of a restore could not be written back.
 */
public class FileRestoreFailedServiceEvent implements IServiceEvent {

    private final long restoreId;
    private final IFileVersion fileVersion;

    public FileRestoreFailedServiceEvent(long restoreId, IFileVersion fileVersion) {
        this.restoreId = restoreId;
        this.fileVersion = fileVersion;
    }

    public long getRestoreId() {
        return restoreId;
    }

    public IFileVersion getFileVersion() {
        return fileVersion;
    }
}
