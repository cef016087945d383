package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.PlanUid;

import java.util.Collection;

/**
 * Signals a change in the run window setting of the given v3 backup plans.
 */
public class BackupRunWindowChangedEvent extends AbstractBackupPlanConfigChangedEvent {

    /**
     * Gives a one-element set from getChangedPlanUids.
     */
    public BackupRunWindowChangedEvent(PlanUid changedPlan) {
        super(changedPlan);
    }

    /**
     * Keeps the given collection as is, without copying it.
     */
    public BackupRunWindowChangedEvent(Collection<PlanUid> changedPlans) {
        super(changedPlans);
    }
}
