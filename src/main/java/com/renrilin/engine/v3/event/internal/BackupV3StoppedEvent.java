/*
 * Immutable event for a backup run that has stopped, carrying the plan uid, destination guid and
 * the RunnerResult of the run; it is the counterpart of BackupV3StartedEvent with the result
 * added.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.engine.v3.datasession.RunnerResult;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

public class BackupV3StoppedEvent implements IV3EngineEvent {

    private final PlanUid planUid;
    private final DestinationGuid destinationGuid;
    private final RunnerResult backupResult;

    public BackupV3StoppedEvent(PlanUid planUid, DestinationGuid destinationGuid, RunnerResult backupResult) {
        this.planUid = planUid;
        this.destinationGuid = destinationGuid;
        this.backupResult = backupResult;
    }

    public PlanUid getPlanUid() {
        return this.planUid;
    }

    public DestinationGuid getDestinationGuid() {
        return this.destinationGuid;
    }

    public RunnerResult getBackupResult() {
        return this.backupResult;
    }

    @Override
    public String toString() {
        // The result is concatenated through its own toString, so that class decides how the
        // outcome appears in log lines built from this event.
        return "BackupV3StoppedEvent [planUid=" + this.planUid + ", destinationGuid="
                + this.destinationGuid + ", backupResult=" + this.backupResult + "]";
    }
}
