package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.PlanUid;

import java.util.Optional;

/**
 * Signals that the backup set stats for a particular V3 backup set (plan uid) require updating. The plan uid may be
 * absent.
 */
public class PlanStatsV3UpdateEvent implements IV3EngineEvent {

    /**
     * May be null; the getter wraps it in an Optional and toString prints "null".
     */
    private final PlanUid planUid;

    public PlanStatsV3UpdateEvent(PlanUid planUid) {
        this.planUid = planUid;
    }

    public Optional<PlanUid> getPlanUid() {
        return Optional.ofNullable(this.planUid);
    }

    @Override
    public String toString() {
        return "PlanStatsV3UpdateEvent [planUid=" + this.planUid + "]";
    }
}
