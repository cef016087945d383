/*
 * Asks the session controller to pause, and wait on, the backup session of every plan that uses
 * one destination, one call after another in the order the plan set yields. It reports true only
 * if each pauseAndWait call returned true.
 */
package com.renrilin.engine.v3.command;

import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datasession.BackupSessionControllerService;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.ClientCmd;
import com.google.inject.Inject;

import java.util.Objects;

@Deprecated
public class PauseBackupsForDestinationCmd extends ClientCmd<Boolean> {

    @Inject private BackupSessionControllerService backupSessionControllerService;
    @Inject private IPlanNetworkService planNetworkService;

    private final DestinationGuid destination;

    public PauseBackupsForDestinationCmd(DestinationGuid destination) {
        // A null destination throws NullPointerException at construction.
        this.destination = Objects.requireNonNull(destination);
    }

    @Override
    public Boolean exec() throws CommandException {
        // Gather the results along the way, don't fail fast on the first
        // negative response
        boolean accumulatedResult = true;

        for (PlanUid planUid : planNetworkService.getPlanUidsForDestination(destination)) {
            BackupSessionId backupSessionId = new BackupSessionId(planUid, destination);
            boolean result = backupSessionControllerService.pauseAndWait(backupSessionId);

            // A false result for one plan does not end the loop, so the remaining plans are still
            // paused; with no plans the result is true.
            accumulatedResult &= result;
        }

        return accumulatedResult;
    }
}
