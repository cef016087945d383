/*
 * Scan-stopped event for a backup plan; it must live in this package because the base constructor
 * it calls is package-private, and it overrides only toString.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.PlanUid;

public class BackupPlanScanV3StoppedEvent extends ScanV3StoppedEvent {

    public BackupPlanScanV3StoppedEvent(PlanUid planUid, boolean completed) {
        super(planUid, completed);
    }

    @Override
    public String toString() {
        return "PlanScanV3StoppedEvent [planUid=" + planUid + " completed=" + completed + "]";
    }
}
