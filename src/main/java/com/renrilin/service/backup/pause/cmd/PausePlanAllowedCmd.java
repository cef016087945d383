/*
 * Command that asks the pause service whether one plan may be paused and returns its boolean
 * answer in a PauseBackupResult, without changing anything itself.
 */
package com.renrilin.service.backup.pause.cmd;

import com.renrilin.keys.PlanUid;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.backup.pause.IPauseBackupService;
import com.renrilin.service.backup.pause.PauseBackupResult;
import com.google.inject.Inject;

import java.util.Objects;

public class PausePlanAllowedCmd extends ApiClientCmd<PauseBackupResult<Boolean>> {

    @Inject
    private IPauseBackupService pauseBackupService;
    private final PlanUid planUid;

    public PausePlanAllowedCmd(PlanUid planUid) {
        // Rejects a null plan uid at construction with NullPointerException.
        Objects.requireNonNull(planUid);
        this.planUid = planUid;
    }

    @Override
    public PauseBackupResult<Boolean> exec() {
        return pauseBackupService.isPausePlanAllowed(planUid);
    }

    public PlanUid getPlanUid() {
        return planUid;
    }

}
