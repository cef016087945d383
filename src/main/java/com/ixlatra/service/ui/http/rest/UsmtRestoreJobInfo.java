package com.ixlatra.service.ui.http.rest;

import com.renrilin.io.path.RestorePath;
import com.google.common.base.Preconditions;

public class UsmtRestoreJobInfo {
    // the path where the user settings are located on the source
    final RestorePath restorePath;
    // varies based on if it's Local or Server Based
    final long destinationGuid;
    // total bytes used in the restorePath.
    final long numBytesToRestore;
    // if no backupSetId is passed in, no planUid will be set.
    // example: "2"
    // See: com.renrilin.engine.v3.command.GetPlanUidForBackupSetIdCmd
    final Long backupSetId;

    /**
     * With no backupSetId, the restore job built from this info gets no planUid.
     */
    public UsmtRestoreJobInfo(RestorePath restorePath, long destinationGuid, long sourceLength) {
        this(restorePath, destinationGuid, sourceLength, null);
    }

    public UsmtRestoreJobInfo(RestorePath restorePath, long destinationGuid, long sourceLength, Long backupSetId) {
        this.restorePath = restorePath;
        this.destinationGuid = destinationGuid;
        this.numBytesToRestore = sourceLength;
        this.backupSetId = backupSetId;
        validateUsmtRestoreJobInfo();
    }

    /**
     * Rejects a null restorePath and any negative destinationGuid, numBytesToRestore or
     * backupSetId; a null backupSetId passes. The restore handler calls this again on the instance
     * it reads from the request parameters.
     */
    protected void validateUsmtRestoreJobInfo()
    {
        Preconditions.checkArgument(restorePath != null);
        Preconditions.checkArgument(destinationGuid >= 0);
        Preconditions.checkArgument(numBytesToRestore >= 0);
        Preconditions.checkArgument(backupSetId == null || backupSetId >= 0);
    }
}
