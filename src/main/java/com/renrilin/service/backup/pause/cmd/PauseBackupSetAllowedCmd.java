/*
 * Command that asks the pause service whether one backup set may be paused and returns its boolean
 * answer wrapped in a PauseBackupResult; it changes nothing itself.
 */
package com.renrilin.service.backup.pause.cmd;

import com.renrilin.keys.BackupSetId;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.backup.pause.IPauseBackupService;
import com.renrilin.service.backup.pause.PauseBackupResult;
import com.google.inject.Inject;

import java.util.Objects;

public class PauseBackupSetAllowedCmd extends ApiClientCmd<PauseBackupResult<Boolean>> {

    @Inject
    private IPauseBackupService pauseBackupService;
    private final BackupSetId backupSetId;

    public PauseBackupSetAllowedCmd(BackupSetId backupSetId) {
        // Fails fast with NullPointerException at construction, so exec never hands a null id to
        // the service.
        Objects.requireNonNull(backupSetId);
        this.backupSetId = backupSetId;
    }

    @Override
    public PauseBackupResult<Boolean> exec() {
        return pauseBackupService.isPauseBackupAllowed(backupSetId);
    }

    public BackupSetId getBackupSetId() {
        return backupSetId;
    }

}
