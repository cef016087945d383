// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.restore;

import com.renrilin.keys.PlanUid;
import com.renrilin.utils.UniqueId;

/** A restore of system settings (a migrated profile) from one plan of the source. */
public class SystemRestoreJob extends RestoreJob {

    private static final long serialVersionUID = 1L;

    private PlanUid planUid;

    public SystemRestoreJob(int userId, long sourceId, long targetId) {
        super(UniqueId.generateId(), userId, sourceId, targetId);
    }

    public void setPlanUid(PlanUid planUid) {
        this.planUid = planUid;
    }

    @Override
    public String toString() {
        return super.toString() + "[plan=" + planUid + "]";
    }
}
