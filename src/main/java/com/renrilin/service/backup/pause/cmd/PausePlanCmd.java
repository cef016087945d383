/*
 * Command that pauses the backups of one plan through the injected pause service, optionally for a
 * number of minutes, and returns its result with a set of backup set ids. The plan uid is
 * required; a null duration means none.
 */
package com.renrilin.service.backup.pause.cmd;

import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.backup.pause.IPauseBackupService;
import com.renrilin.service.backup.pause.PauseBackupResult;
import com.google.inject.Inject;

import java.util.Objects;
import java.util.Set;

public class PausePlanCmd extends ApiClientCmd<PauseBackupResult<Set<BackupSetId>>> {

    @Inject
    private IPauseBackupService pauseBackupService;
    private final PlanUid planUid;
    private final Long durationMinutes;

    public PausePlanCmd(PlanUid planUid, Long durationMinutes) {
        // A null plan uid throws NullPointerException before any field is set.
        Objects.requireNonNull(planUid);
        this.planUid = planUid;
        this.durationMinutes = durationMinutes;
    }

    public PausePlanCmd(PlanUid planUid) {
        this(planUid, null);
    }

    @Override
    public PauseBackupResult<Set<BackupSetId>> exec() {
        // E.g. new PausePlanCmd(uid) calls pauseBackupForPlan with just the uid, while new
        // PausePlanCmd(uid, 120L) calls the overload with 120.
        if (durationMinutes == null)
            return pauseBackupService.pauseBackupForPlan(planUid);
        else
            return pauseBackupService.pauseBackupForPlan(planUid, durationMinutes);
    }

    public PlanUid getPlanUid() {
        return planUid;
    }

    public Long getDurationMinutes() {
        return durationMinutes;
    }

}
