package com.ixlatra.service.event;

import com.renrilin.backup.manifest.IFileVersion;

/**
 * A file of a restore was written back.
 */
public class FileRestoreDoneServiceEvent implements IServiceEvent {

    private final long restoreId;
    private final IFileVersion fileVersion;

    public FileRestoreDoneServiceEvent(long restoreId, IFileVersion fileVersion) {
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
