package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.PlanUid;

/**
 * Signals that the excludes of a plan have changed.
 */
public class BackupPlanExcludesChangedEvent implements IV3EngineEvent {

    /**
     * Names exactly one plan, unlike the multi-plan config change events.
     */
    private final PlanUid planUid;

    public BackupPlanExcludesChangedEvent(PlanUid planUid) {
        this.planUid = planUid;
    }

    public PlanUid getChangedPlanUid() {
        return planUid;
    }
}
