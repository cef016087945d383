/*
 * Plan configuration event limited to a single plan uid, so its changed set always holds one
 * element.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.PlanUid;

public class IngestStateResetEvent extends AbstractBackupPlanConfigChangedEvent {

    public IngestStateResetEvent(PlanUid changedPlan) {
        super(changedPlan);
    }
}
