// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/** Corrupt data was found in an archive and removed. */
public class CorruptionDetectedEvent extends ABackupEntityEvent {

    private final long timestamp;
    private final int numFilesRemoved;
    private final long numBadBlocks;

    public CorruptionDetectedEvent(IBackupEntity backupEntity, long timestamp, int numFilesRemoved, long numBadBlocks) {
        super(backupEntity);
        this.timestamp = timestamp;
        this.numFilesRemoved = numFilesRemoved;
        this.numBadBlocks = numBadBlocks;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getNumFilesRemoved() {
        return numFilesRemoved;
    }

    public long getNumBadBlocks() {
        return numBadBlocks;
    }
}
