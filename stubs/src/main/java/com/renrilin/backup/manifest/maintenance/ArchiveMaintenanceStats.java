// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BackupArchiveProperties;

import java.io.Serializable;

/** State of an archive (or cache) maintenance run. */
public class ArchiveMaintenanceStats implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean running;
    private boolean reductionCompleted;
    private boolean reduceStateChanged;
    private BackupArchiveProperties.ReduceState reduceState = BackupArchiveProperties.ReduceState.OFF;

    public boolean isRunning() {
        return running;
    }

    public boolean isReductionCompleted() {
        return reductionCompleted;
    }

    public boolean isReduceStateChanged() {
        return reduceStateChanged;
    }

    public BackupArchiveProperties.ReduceState getReduceState() {
        return reduceState;
    }
}
