/*
 * Non-abstract scan-started event whose plan uid may be null; getPlanUid wraps it in Optional for
 * receivers, while subclasses read the protected field directly.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.PlanUid;

import java.util.Optional;

public class ScanV3StartedEvent implements IV3EngineEvent {

    protected final PlanUid planUid;

    public ScanV3StartedEvent(PlanUid planUid) {
        this.planUid = planUid;
    }

    public Optional<PlanUid> getPlanUid() {
        return Optional.ofNullable(this.planUid);
    }

    @Override
    public String toString() {
        return "ScanV3StartedEvent [planUid=" + this.planUid + "]";
    }
}
