/*
 * Command that asks the pause service to resume the backups of one backup set and returns its
 * result holding a set of backup set ids; the id is fixed at construction.
 */
package com.renrilin.service.backup.pause.cmd;

import com.renrilin.keys.BackupSetId;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.backup.pause.IPauseBackupService;
import com.renrilin.service.backup.pause.PauseBackupResult;
import com.google.inject.Inject;

import java.util.Objects;
import java.util.Set;

public class ResumeBackupSetCmd extends ApiClientCmd<PauseBackupResult<Set<BackupSetId>>> {

    @Inject
    private IPauseBackupService pauseBackupService;
    private final BackupSetId backupSetId;

    public ResumeBackupSetCmd(BackupSetId backupSetId) {
        // A null id fails here with NullPointerException.
        Objects.requireNonNull(backupSetId);
        this.backupSetId = backupSetId;
    }

    @Override
    public PauseBackupResult<Set<BackupSetId>> exec() {
        return pauseBackupService.resumeBackupsForBackupSet(backupSetId);
    }

    public BackupSetId getBackupSetId() {
        return backupSetId;
    }

}
