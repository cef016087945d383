package com.renrilin.backup;

import com.renrilin.backup.path.ScanStatsV3;
import com.renrilin.keys.BackupSetId;

/** Takes the scan stats the V3 engine reports for a backup set. */
public interface IScanProxy {

    void setV3ScanStats(BackupSetId backupSetId, ScanStatsV3 scanStats);
}
