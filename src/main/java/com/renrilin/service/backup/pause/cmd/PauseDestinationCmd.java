/*
 * Command that pauses the backups for one destination via the pause service, optionally for a
 * number of minutes, and returns its result with a set of backup set ids. The destination guid is
 * required and checked at construction; a null duration means none was given.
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

public class PauseDestinationCmd extends ApiClientCmd<PauseBackupResult<Set<BackupSetId>>> {

    @Inject
    private IPauseBackupService pauseBackupService;
    private final DestinationGuid destinationGuid;
    private final Long durationMinutes;

    public PauseDestinationCmd(DestinationGuid destinationGuid, Long durationMinutes) {
        Objects.requireNonNull(destinationGuid);
        this.destinationGuid = destinationGuid;
        this.durationMinutes = durationMinutes;
    }

    /**
     * Sets the same fields as the two-argument constructor with a null duration, repeating the
     * null check instead of delegating.
     */
    public PauseDestinationCmd(DestinationGuid destinationGuid) {
        Objects.requireNonNull(destinationGuid);
        this.destinationGuid = destinationGuid;
        this.durationMinutes = null;
    }

    @Override
    public PauseBackupResult<Set<BackupSetId>> exec() {
        // A null duration selects the overload without one; e.g. built with 60, exec calls
        // pauseBackupsForDestination with the guid and 60.
        if (durationMinutes == null)
            return pauseBackupService.pauseBackupsForDestination(destinationGuid);
        else
            return pauseBackupService.pauseBackupsForDestination(destinationGuid, durationMinutes);
    }

    public DestinationGuid getDestinationGuid() {
        return destinationGuid;
    }

    public Long getDurationMinutes() {
        return durationMinutes;
    }

}
