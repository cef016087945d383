package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.PlanUid;

/**
 * Stopped event for a path scan, distinct from {@link BackupPlanScanV3StoppedEvent}.
 */
public class PathScanV3StoppedEvent extends ScanV3StoppedEvent {

    /**
     * Same payload as the base class; only toString differs, so it can be told apart in logs.
     */
    public PathScanV3StoppedEvent(PlanUid planUid, boolean completed) {
        super(planUid, completed);
    }

    @Override
    public String toString() {
        return "PathScanV3StoppedEvent [planUid=" + this.planUid + " completed=" + this.completed + "]";
    }
}
