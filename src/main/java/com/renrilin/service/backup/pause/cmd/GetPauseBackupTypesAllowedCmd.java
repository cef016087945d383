/*
 * Command that forwards to the injected pause service and returns, unchanged, the set of backup
 * set types it reports as allowed to pause; it takes no input.
 */
package com.renrilin.service.backup.pause.cmd;

import com.renrilin.backup.identity.BackupSetType;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.backup.pause.IPauseBackupService;
import com.google.inject.Inject;

import java.util.Set;

public class GetPauseBackupTypesAllowedCmd extends ApiClientCmd<Set<BackupSetType>> {

    @Inject
    private IPauseBackupService pauseBackupService;

    @Override
    public Set<BackupSetType> exec() {
        return pauseBackupService.getPauseBackupTypesAllowed();
    }

}
