// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.path;

import com.renrilin.keys.BackupSetId;

/** The scan figures the V3 engine keeps for the plan of a backup set; it counts files only. */
public class ScanStatsV3 extends ScanStats {

    private final BackupSetId backupSetId;

    public ScanStatsV3(BackupSetId backupSetId, boolean scanning, int numFilesScanned, long numBytesScanned,
            long lastScanSucceededTs, long lastScanDuration) {
        super(scanning, false, numFilesScanned, 0L, 0L, 0L, numBytesScanned, lastScanDuration, lastScanSucceededTs);
        this.backupSetId = backupSetId;
    }

    @Override
    public String toString() {
        return super.toString() + "[backupSetId=" + backupSetId + "]";
    }
}
