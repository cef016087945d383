/*
 * Declares the file activity service's single operation, which schedules an immediate full scan of
 * a plan with a recorded reason and takes an optional batch-scan setting and an optional async
 * task status to update.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.diag.asynctask.AsyncTaskStatus;
import com.renrilin.engine.v3.fileactivity.scan.ScheduledScanReason;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.IAuthorizedService;

import java.util.Optional;

public interface IFileActivityService extends IAuthorizedService {

    void rescheduleFullScanImmediately(PlanUid planUid, Optional<Boolean> inBatchScan,
                                       ScheduledScanReason reason, Optional<AsyncTaskStatus> asyncTaskStatusToUpdate);

}
