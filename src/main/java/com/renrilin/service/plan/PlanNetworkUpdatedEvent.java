/*
 * Carries the uids of plans added to and removed from the network model; the constructor copies
 * both sets and turns null into an empty set, and the no-argument form carries two empty sets.
 */
package com.renrilin.service.plan;

import com.ixlatra.service.event.IServiceEvent;
import com.renrilin.keys.PlanUid;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Fired when the PlanNetworkModel has been updated.
 * 
 */
public class PlanNetworkUpdatedEvent implements IServiceEvent {

    private final Set<PlanUid> removedPlanUids;
    private final Set<PlanUid> addedPlanUids;

    public PlanNetworkUpdatedEvent() {
        this(Sets.newHashSet(), Sets.newHashSet());
    }

    public PlanNetworkUpdatedEvent(Set<PlanUid> addedPlanUids, Set<PlanUid> removedPlanUids) {
        // defensive copy
        this.addedPlanUids = addedPlanUids != null ? Sets.newHashSet(addedPlanUids) : Sets.newHashSet();
        this.removedPlanUids = removedPlanUids != null ? Sets.newHashSet(removedPlanUids) : Sets.newHashSet();
    }

    /**
     * Returns the event's own set, so a change made through it is seen by every later reader of
     * this event.
     */
    public Set<PlanUid> getRemovedPlanUids() {
        return removedPlanUids;
    }

    public Set<PlanUid> getAddedPlanUids() {
        return addedPlanUids;
    }

    @Override
    public String toString() {
        return "PlanNetworkUpdatedEvent[removedPlanUids=" + removedPlanUids + ", addedPlanUids=" + addedPlanUids + "]";
    }
}
