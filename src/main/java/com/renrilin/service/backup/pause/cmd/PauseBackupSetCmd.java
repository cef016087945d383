/*
 * Command that pauses one backup set through the injected pause service, with or without a
 * duration in minutes, and returns the resulting set of backup set ids. Both values are fixed at
 * construction; the id must be non-null while the duration may be null.
 */
package com.renrilin.service.backup.pause.cmd;

import com.renrilin.keys.BackupSetId;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.backup.pause.IPauseBackupService;
import com.renrilin.service.backup.pause.PauseBackupResult;
import com.google.inject.Inject;

import java.util.Objects;
import java.util.Set;

public class PauseBackupSetCmd extends ApiClientCmd<PauseBackupResult<Set<BackupSetId>>> {

    @Inject
    private IPauseBackupService pauseBackupService;
    private final BackupSetId backupSetId;
    private final Long durationMinutes;

    public PauseBackupSetCmd(BackupSetId backupSetId, Long durationMinutes) {
        // A null id throws NullPointerException here rather than later in exec.
        Objects.requireNonNull(backupSetId);
        this.backupSetId = backupSetId;
        this.durationMinutes = durationMinutes;
    }

    public PauseBackupSetCmd(BackupSetId backupSetId) {
        this(backupSetId, null);
    }

    @Override
    public PauseBackupResult<Set<BackupSetId>> exec() {
        // A null duration picks the one-argument overload; e.g. a duration of 15 calls
        // pauseBackupSet with the id and 15.
        if (durationMinutes == null)
            return pauseBackupService.pauseBackupSet(backupSetId);
        else
            return pauseBackupService.pauseBackupSet(backupSetId, durationMinutes);
    }

    public BackupSetId getBackupSetId() {
        return backupSetId;
    }

    public Long getDurationMinutes() {
        return durationMinutes;
    }

}
