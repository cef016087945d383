/*
 * Command that asks the injected pause service to pause all backups, optionally for a number of
 * minutes, and returns the service's result carrying a set of backup set ids. The duration is
 * fixed at construction and decides which service overload exec calls.
 */
package com.renrilin.service.backup.pause.cmd;

import com.renrilin.keys.BackupSetId;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.backup.pause.IPauseBackupService;
import com.renrilin.service.backup.pause.PauseBackupResult;
import com.google.inject.Inject;

import java.util.Set;

public class PauseAllBackupsCmd extends ApiClientCmd<PauseBackupResult<Set<BackupSetId>>> {

    @Inject
    private IPauseBackupService pauseBackupService;
    /**
     * Null means no duration was given; any other value, zero or negative included, is passed on
     * unchecked.
     */
    private final Long durationMinutes;

    public PauseAllBackupsCmd(Long durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public PauseAllBackupsCmd() {
        // The cast types the null as Long so the one-argument constructor is chosen, leaving the
        // duration null.
        this((Long) null);
    }

    @Override
    public PauseBackupResult<Set<BackupSetId>> exec() {
        // Null picks the service's no-duration overload; e.g. new PauseAllBackupsCmd(30L) calls
        // pauseAllBackups with 30.
        if (durationMinutes == null)
            return pauseBackupService.pauseAllBackups();
        else
            return pauseBackupService.pauseAllBackups(durationMinutes);
    }

    public Long getDurationMinutes() {
        return durationMinutes;
    }

}
