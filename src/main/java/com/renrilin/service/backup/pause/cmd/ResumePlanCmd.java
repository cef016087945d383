/*
 * Command that asks the pause service to resume the backups of one plan and returns its result
 * with a set of backup set ids; the plan uid is fixed at construction.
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

public class ResumePlanCmd extends ApiClientCmd<PauseBackupResult<Set<BackupSetId>>> {

    @Inject
    private IPauseBackupService pauseBackupService;
    private final PlanUid planUid;

    public ResumePlanCmd(PlanUid planUid) {
        // A null plan uid fails here with NullPointerException instead of reaching the service.
        Objects.requireNonNull(planUid);
        this.planUid = planUid;
    }

    @Override
    public PauseBackupResult<Set<BackupSetId>> exec() {
        return pauseBackupService.resumeBackupsForPlan(planUid);
    }

    public PlanUid getPlanUid() {
        return planUid;
    }

}
