/*
 * Per-destination record keyed by DestinationGuid holding an archive size and OutOfSpaceStats;
 * ensureExists and remove manage the record, and puts report success as a boolean.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.keys.DestinationGuid;

public interface IDestinationData {
    LocalStorageResult<Long> getArchiveSize(DestinationGuid destinationGuid);

    boolean putArchiveSize(DestinationGuid destinationGuid, long archiveSize);

    LocalStorageResult<OutOfSpaceStats> getOutOfSpaceStats(DestinationGuid destinationGuid);

    boolean putOutOfSpaceStats(DestinationGuid destinationGuid, OutOfSpaceStats outOfSpaceStats);

    boolean ensureExists(DestinationGuid destinationGuid);

    void remove(DestinationGuid destinationGuid);
}
