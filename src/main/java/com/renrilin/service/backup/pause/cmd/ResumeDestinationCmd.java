/*
 * Command that asks the pause service to resume the backups for one destination and returns its
 * result with a set of backup set ids. Unlike the pause command for a destination, it takes no
 * duration.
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

public class ResumeDestinationCmd extends ApiClientCmd<PauseBackupResult<Set<BackupSetId>>> {

    @Inject
    private IPauseBackupService pauseBackupService;
    private final DestinationGuid destinationGuid;

    public ResumeDestinationCmd(DestinationGuid targetComputerGuid) {
        // The targetComputerGuid argument must be non-null; it becomes the destination guid used
        // by exec.
        Objects.requireNonNull(targetComputerGuid);
        this.destinationGuid = targetComputerGuid;
    }

    @Override
    public PauseBackupResult<Set<BackupSetId>> exec() {
        return pauseBackupService.resumeBackupsForDestination(destinationGuid);
    }

    public DestinationGuid getDestinationGuid() {
        return destinationGuid;
    }

}
