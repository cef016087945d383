package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.PlanUid;

import java.util.Collection;

/**
 * Signals a change in the watched paths of the given v3 backup plans.
 */
public class WatchedPathsChangedEvent extends AbstractBackupPlanConfigChangedEvent {

    /**
     * Gives a one-element set from getChangedPlanUids.
     */
    public WatchedPathsChangedEvent(PlanUid changedPlan) {
        super(changedPlan);
    }

    /**
     * Keeps the given collection as is, without copying it.
     */
    public WatchedPathsChangedEvent(Collection<PlanUid> changedPlans) {
        super(changedPlans);
    }
}
