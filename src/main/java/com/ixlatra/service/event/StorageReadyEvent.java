package com.ixlatra.service.event;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

import java.util.Set;

/**
 * A storage peer confirmed that it is ready to take these plans' backups at a destination.
 */
public class StorageReadyEvent implements IServiceEvent {

    private final ComputerGuid storageGuid;
    private final DestinationGuid destinationGuid;
    private final Set<PlanUid> planUids;

    public StorageReadyEvent(ComputerGuid storageGuid, DestinationGuid destinationGuid, Set<PlanUid> planUids) {
        this.storageGuid = storageGuid;
        this.destinationGuid = destinationGuid;
        this.planUids = planUids;
    }

    public ComputerGuid getStorageGuid() {
        return storageGuid;
    }

    public DestinationGuid getDestinationGuid() {
        return destinationGuid;
    }

    public Set<PlanUid> getPlanUids() {
        return planUids;
    }

    @Override
    public String toString() {
        return "StorageReadyEvent[storage=" + storageGuid + ", destination=" + destinationGuid + ", plans=" + planUids + "]";
    }
}
