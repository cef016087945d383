package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.DestinationGuid;

/**
 * Signals that the backup set stats on a particular V3 backup destination require updating, given the
 * {@link DestinationGuid} of interest.
 */
public class BackupStatsV3UpdateEvent implements IV3EngineEvent {

    private final DestinationGuid destGuid;

    /**
     * The guid is not checked here, so a null guid is stored and printed as "null".
     */
    public BackupStatsV3UpdateEvent(DestinationGuid destGuid) {
        this.destGuid = destGuid;
    }

    public DestinationGuid getDestinationGuid() {
        return this.destGuid;
    }

    @Override
    public String toString() {
        return "BackupStatsV3UpdateEvent [destGuid=" + this.destGuid + "]";
    }
}
