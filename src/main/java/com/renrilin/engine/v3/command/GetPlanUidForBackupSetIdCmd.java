/*
 * Finds the plan UID for a source id and backup set id pair by delegating to the plan network
 * service and returning its Optional unchanged; an empty value must be handled by the caller.
 */
package com.renrilin.engine.v3.command;

import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.ApiClientCmd;
import com.google.inject.Inject;

import java.util.Optional;

/**
 * Returns a plan UID for a corresponding backup set ID.
 */
public class GetPlanUidForBackupSetIdCmd extends ApiClientCmd<Optional<PlanUid>> {

    @Inject private IPlanNetworkService planNetworkService;

    /**
     * The primitive constructor argument is boxed into this Long, so it is never null.
     */
    private final Long sourceId;
    private final BackupSetId backupSetId;

    public GetPlanUidForBackupSetIdCmd(long sourceId, BackupSetId backupSetId) {
        this.sourceId = sourceId;
        this.backupSetId = backupSetId;
    }

    @Override
    public Optional<PlanUid> exec() {
        return planNetworkService.getPlanUidForBackupSetId(sourceId, backupSetId);
    }
}
