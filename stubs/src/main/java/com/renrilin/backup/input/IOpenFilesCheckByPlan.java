// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.input;

import com.renrilin.keys.PlanUid;

/** Whether a plan backs up files that are open (by reading a shadow copy). */
public interface IOpenFilesCheckByPlan {

    boolean getBackupOpenFilesForPlanUid(PlanUid planUid);
}
