/*
 * Pairs a destination guid with a set of plan uids, both stored and returned by reference; it
 * matches BackupV3NotReadyEvent field for field, so receivers tell the two apart only by class.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

import java.util.Set;

public class BackupV3ReadyEvent implements IV3EngineEvent {

    private final DestinationGuid destinationGuid;
    private final Set<PlanUid> planUids;

    public BackupV3ReadyEvent(DestinationGuid readyDestinationGuid, Set<PlanUid> readyPlans) {
        this.destinationGuid = readyDestinationGuid;
        this.planUids = readyPlans;
    }

    public DestinationGuid getDestinationGuid() {
        return destinationGuid;
    }

    public Set<PlanUid> getPlanUids() {
        return planUids;
    }
}
