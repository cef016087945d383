/*
 * Immutable value event reporting a new archive size; it is built from a session id but keeps only
 * the plan uid, destination guid and byte count, which the getters and toString expose.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

/**
 * A simple event to inform the process that an on-disk archive for the given (plan, destination) has an updated size.
 */
public class BackupV3ArchiveSizeUpdateEvent implements IV3EngineEvent {

    private final PlanUid planUid;
    private final DestinationGuid destinationGuid;
    private final long archiveBytes;

    /**
     * The session id is split into its plan uid and destination guid and then dropped, so
     * receivers cannot recover the session itself; a null session id throws NullPointerException
     * here, before any field is set.
     */
    public BackupV3ArchiveSizeUpdateEvent(BackupSessionId backupSessionId, long archiveBytes) {
        this.planUid = backupSessionId.getPlanUid();
        this.destinationGuid = backupSessionId.getDestinationGuid();
        this.archiveBytes = archiveBytes;
    }

    public PlanUid getPlanUid() {
        return this.planUid;
    }

    public DestinationGuid getDestinationGuid() {
        return this.destinationGuid;
    }

    public long getArchiveBytes() {
        return this.archiveBytes;
    }

    @Override
    public String toString() {
        return "BackupV3ArchiveSizeUpdateEvent [planUid=" + this.planUid + ", destinationGuid="
                + this.destinationGuid + ", archiveBytes=" + this.archiveBytes + "]";
    }
}
