package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.PlanUid;

import java.util.Collection;

/**
 * Signals a change in the scan interval setting of the given v3 backup plans.
 */
public class ScanIntervalChangedEvent extends AbstractBackupPlanConfigChangedEvent {

    public ScanIntervalChangedEvent(PlanUid changedPlan) {
        super(changedPlan);
    }

    public ScanIntervalChangedEvent(Collection<PlanUid> changedPlans) {
        super(changedPlans);
    }
}
