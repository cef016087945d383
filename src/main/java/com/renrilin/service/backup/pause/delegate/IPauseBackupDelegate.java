package com.renrilin.service.backup.pause.delegate;

import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;

import java.util.Map;
import java.util.Set;

/**
 * There are slight differences in handling the Pause/Resume commands between Archive V1 (the CP service) and Archive V3
 * (the Engine). This delegate is responsible for servicing any such difference in implementation between the two.
 */
public interface IPauseBackupDelegate {
    /**
     * durationMinutes is the pause length, counted from the time of the call.
     */
    void pauseBackup(BackupSetId backupSetId, ComputerGuid targetComputerGuid, long durationMinutes);

    /**
     * Maps each backup set to the target computers whose backups should resume.
     */
    void resumeBackups(Map<BackupSetId, Set<ComputerGuid>> backupSetTargetMap, boolean force);
}
