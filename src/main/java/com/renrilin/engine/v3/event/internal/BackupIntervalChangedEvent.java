package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.PlanUid;

import java.util.Collection;

/**
 * Signals a change in the backup interval setting of the given v3 backup plans.
 */
public class BackupIntervalChangedEvent extends AbstractBackupPlanConfigChangedEvent {

    /**
     * Gives a one-element set from getChangedPlanUids.
     */
    public BackupIntervalChangedEvent(PlanUid changedPlan) {
        super(changedPlan);
    }

    /**
     * Keeps the given collection as is, without copying it.
     */
    public BackupIntervalChangedEvent(Collection<PlanUid> changedPlans) {
        super(changedPlans);
    }
}
