/*
 * Scan-started event for a whole backup plan; it keeps the inherited plan uid handling and changes
 * only the label toString reports.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.PlanUid;

public class BackupPlanScanV3StartedEvent extends ScanV3StartedEvent {

    public BackupPlanScanV3StartedEvent(PlanUid planUid) {
        super(planUid);
    }

    @Override
    public String toString() {
        return "PlanScanV3StartedEvent [planUid=" + planUid + "]";
    }
}
