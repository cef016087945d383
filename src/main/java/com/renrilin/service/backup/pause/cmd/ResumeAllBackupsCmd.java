/*
 * Command with no input that asks the injected pause service to resume all backups and returns its
 * result, which carries a set of backup set ids.
 */
package com.renrilin.service.backup.pause.cmd;

import com.renrilin.keys.BackupSetId;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.backup.pause.IPauseBackupService;
import com.renrilin.service.backup.pause.PauseBackupResult;
import com.google.inject.Inject;

import java.util.Set;

public class ResumeAllBackupsCmd extends ApiClientCmd<PauseBackupResult<Set<BackupSetId>>> {

    @Inject
    private IPauseBackupService pauseBackupService;

    @Override
    public PauseBackupResult<Set<BackupSetId>> exec() {
        return pauseBackupService.resumeAllBackups();
    }

}
