/*
 * Command that resumes backup for a single backup set and destination pair through the pause
 * service and returns its result with a set of backup set ids. Both keys are required and fixed at
 * construction.
 */
package com.renrilin.service.backup.pause.cmd;

import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.backup.pause.IPauseBackupService;
import com.renrilin.service.backup.pause.PauseBackupResult;
import com.google.inject.Inject;

import java.util.Objects;
import java.util.Set;

public class ResumeBackupSetDestinationPairCmd extends ApiClientCmd<PauseBackupResult<Set<BackupSetId>>> {

    @Inject
    private IPauseBackupService pauseBackupService;
    private final BackupSetId backupSetId;
    private final DestinationGuid destinationGuid;

    public ResumeBackupSetDestinationPairCmd(BackupSetId backupSetId, DestinationGuid targetComputerGuid) {
        // Both ids are checked before either field is set, so a null in either argument throws
        // NullPointerException and no command is created.
        Objects.requireNonNull(backupSetId);
        Objects.requireNonNull(targetComputerGuid);
        this.backupSetId = backupSetId;
        // The targetComputerGuid parameter is stored as the destination guid that exec passes to
        // the service.
        this.destinationGuid = targetComputerGuid;
    }

    @Override
    public PauseBackupResult<Set<BackupSetId>> exec() {
        return pauseBackupService.resumeBackupForBackupSetAndDestination(backupSetId, destinationGuid);
    }

    public BackupSetId getBackupSetId() {
        return backupSetId;
    }

    public DestinationGuid getDestinationGuid() {
        return destinationGuid;
    }

}
