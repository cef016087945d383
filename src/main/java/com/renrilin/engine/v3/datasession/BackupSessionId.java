/*
 * Identifies a backup session by its plan UID and destination GUID, adding nothing to
 * DataSessionId beyond the class itself.
 */
package com.renrilin.engine.v3.datasession;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

public class BackupSessionId extends DataSessionId {

    private static final long serialVersionUID = -6365615215037695417L;

    public BackupSessionId(PlanUid planUid, DestinationGuid destinationGuid) {
        super(planUid, destinationGuid);
    }
}
