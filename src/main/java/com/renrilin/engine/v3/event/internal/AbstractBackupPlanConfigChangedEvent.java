/*
 * Base for events that name the backup plans whose configuration changed. The single-plan
 * constructor wraps the uid in a new HashSet and delegates; the collection constructor keeps the
 * caller's collection by reference.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.PlanUid;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public abstract class AbstractBackupPlanConfigChangedEvent implements IV3EngineEvent {

    protected final Collection<PlanUid> planUids;

    public AbstractBackupPlanConfigChangedEvent(PlanUid changedPlan) {
        this(new HashSet<>(Arrays.asList(changedPlan)));
    }

    public AbstractBackupPlanConfigChangedEvent(Collection<PlanUid> changedPlans) {
        // No copy is made, so later changes the caller makes to this collection show through
        // getChangedPlanUids.
        this.planUids = changedPlans;
    }

    public Collection<PlanUid> getChangedPlanUids() {
        return this.planUids;
    }
}
