package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.save.delta.DeltaBlockStats;

/** A file version was backed up. */
public class FileBackupDoneEvent extends AFileVersionEvent {

    private final DeltaBlockStats deltaStats;

    public FileBackupDoneEvent(IBackupEntity backupEntity, IFileVersion fileVersion, DeltaBlockStats deltaStats) {
        super(backupEntity, fileVersion);
        this.deltaStats = deltaStats;
    }

    public DeltaBlockStats getDeltaStats() {
        return deltaStats;
    }
}
