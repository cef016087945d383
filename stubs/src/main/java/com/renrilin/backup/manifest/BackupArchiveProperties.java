// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

/** Properties of a backup archive. */
public class BackupArchiveProperties {

    /** Steps of an archive size reduction. */
    public enum ReduceState {
        OFF,
        STEP_1_PRUNE_FILES
    }
}
