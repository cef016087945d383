/*
 * Immutable event naming the plan and destination of a backup run that has started; it has no
 * result field, which BackupV3StoppedEvent adds for the matching stop.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

public class BackupV3StartedEvent implements IV3EngineEvent {

    private final PlanUid planUid;
    private final DestinationGuid destinationGuid;

    public BackupV3StartedEvent(PlanUid planUid, DestinationGuid destinationGuid) {
        this.planUid = planUid;
        this.destinationGuid = destinationGuid;
    }

    public PlanUid getPlanUid() {
        return this.planUid;
    }

    public DestinationGuid getDestinationGuid() {
        return this.destinationGuid;
    }

    @Override
    public String toString() {
        // Both ids are concatenated, so a null uid or guid prints as the text null.
        return "BackupV3StartedEvent [planUid=" + this.planUid + ", destinationGuid="
                + this.destinationGuid + "]";
    }
}
