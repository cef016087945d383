/*
 * Abstract base for scan-stopped events, holding a possibly null plan uid, exposed through
 * Optional, and a flag saying whether the scan completed.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.PlanUid;

import java.util.Optional;

public abstract class ScanV3StoppedEvent implements IV3EngineEvent {

    protected final PlanUid planUid;
    protected final boolean completed;

    /**
     * Package-private, so only classes in this package can extend this event.
     */
    ScanV3StoppedEvent(PlanUid planUid, boolean completed) {
        this.planUid = planUid;
        this.completed = completed;
    }

    public Optional<PlanUid> getPlanUid() {
        return Optional.ofNullable(this.planUid);
    }

    public boolean isComplete() {
        return this.completed;
    }

    @Override
    public String toString() {
        return "ScanV3StoppedEvent [planUid=" + this.planUid + " completed=" + this.completed + "]";
    }
}
