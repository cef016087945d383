/*
 * Delegates to the plan network service and returns its Optional unchanged, so callers must handle
 * an empty value; unlike the ClientCmd commands in this package, exec declares no checked
 * exception.
 */
package com.renrilin.engine.v3.command;

import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.ApiClientCmd;
import com.google.inject.Inject;

import java.util.Optional;

/**
 * Returns the backup set ID for the plan UID.
 */
public class GetBackupSetIdForPlanUidCmd extends ApiClientCmd<Optional<BackupSetId>> {

    @Inject private IPlanNetworkService planNetworkService;

    private final PlanUid planUid;

    public GetBackupSetIdForPlanUidCmd(PlanUid planUid) {
        this.planUid = planUid;
    }

    @Override
    public Optional<BackupSetId> exec() {
        return planNetworkService.getBackupSetIdForPlanUid(planUid);
    }
}
