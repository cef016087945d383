/*
 * Finishes a single plan scan. It maps the scan's stop reason to a reschedule strategy and writes
 * the final counts into the plan's ScanStats. It then saves the plan data through the network
 * service, asks the file activity monitor for the next scan, and posts a stopped event. Both
 * onSuccess and onFailure go through onFinish, except that a cancelled future stops after logging.
 * The stopped event reports completed only when the scan succeeded, the save succeeded and any
 * requested reschedule was accepted.
 */
package com.renrilin.engine.v3.fileactivity.scan;

import com.renrilin.engine.diag.asynctask.AsyncTaskStatus;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.event.internal.BackupPlanScanV3StoppedEvent;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.fileactivity.FileActivityMonitor;
import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.keys.PlanUid;
import com.renrilin.utils.Time;

import java.util.Optional;
import java.util.concurrent.CancellationException;

public class PlanScanCallback extends ScanCallback {
	private final PlanScanRequest scanRequest;
	private final FileActivityMonitor fileActivityMonitor;
	private final IPlanNetworkService planNetworkService;
	/**
	 * When present, it is marked finished just before the stopped event is posted.
	 */
	private final Optional<AsyncTaskStatus> taskStatus;

	public PlanScanCallback(
			final PlanScanRequest scanRequest,
			final FileActivityMonitor fileActivityMonitor,
			final IPlanNetworkService planNetworkService,
			final AgentEventBus<IV3EngineEvent> engineEventBus,
			final Optional<AsyncTaskStatus> taskStatus)
	{
		super(engineEventBus);
		this.scanRequest = scanRequest;
		this.fileActivityMonitor = fileActivityMonitor;
		this.planNetworkService = planNetworkService;
		this.taskStatus = taskStatus;
	}

	@Override
	public void onSuccess(ScanResult result) {
		logSuccess(result, scanRequest.planData.getPlanUid());

		boolean scanResultSuccess = result.getStopReason() == ScanResult.StopReason.SUCCESSFUL;
		final ScanStrategy strategy;

		// Interrupted scans are not rescheduled, and a missing plan config waits before retrying.
		// Every other reason, SUCCESSFUL or ERROR, is rescheduled later.
		if (result.getStopReason() == ScanResult.StopReason.INTERRUPTED) {
			strategy = ScanStrategy.NO_RESCHEDULE;

		} else if (result.getStopReason() == ScanResult.StopReason.MISSING_CONFIG) {
			strategy = ScanStrategy.RESCHEDULE_AFTER_DELAY;

		} else {
			strategy = ScanStrategy.RESCHEDULE_LATER;
		}

		// Files and directories are summed into one count, so 10 files and 3 dirs are recorded as
		// 13.
		onFinish(scanResultSuccess, strategy, (int) (result.getNumFilesScanned() + result.getNumDirsWalked()), result.getNumBytesScanned());
	}

	@Override
	public void onFailure(Throwable t) {
		logFailure(t, scanRequest.planData.getPlanUid());

		// A cancelled scan gets no onFinish call, so this method leaves its stats, saved data,
		// schedule, task status and stopped event untouched.
		if (!(t instanceof CancellationException)) {
			onFinish(false, ScanStrategy.RESCHEDULE_LATER, 0, 0);
		}
	}

	private void onFinish(
			final boolean scanResultSuccess,
			final ScanStrategy rescheduleStrategy,
			final int numFilesScanned,
			final long numBytesScanned)
	{
		// update scan stats to reflect scan state
		final ScanStats stats = scanRequest.planData.getScanStats();
		stats.setScanning(false);

		if (scanResultSuccess) {
			stats.setLastScanSucceededTs(Time.getNowInMillis());
			stats.setlastScanSucceededNumFilesScanned(numFilesScanned);
		}

		stats.setNumFilesScanned(numFilesScanned);
		stats.setNumBytesScanned(numBytesScanned);
		log.debug("Final scan stats={}", stats);

		// persist PlanData for final stats
		final PlanData planData = scanRequest.planData;
		final boolean planDataPersisted = planNetworkService.savePlanData(planData);

		if (!planDataPersisted) {
			log.warn("Failed to persist plan data. planUid={}", planData.getPlanUid());
		}

		// reschedule later
		boolean scanRescheduled;

		// A negative timestamp from schedulePlanScan counts as a failed reschedule. NO_RESCHEDULE
		// counts as rescheduled, so it does not on its own make the scan incomplete.
		if (rescheduleStrategy != ScanStrategy.NO_RESCHEDULE) {
			final long scheduleTimestamp = fileActivityMonitor.schedulePlanScan(
					planData.getPlanUid(),
					LFVTraversalStrategy.WHEN_SCHEDULED,
					rescheduleStrategy,
					ScheduledScanReason.SCAN_COMPLETED);
			scanRescheduled = scheduleTimestamp >= 0;

			if (!scanRescheduled) {
				log.warn("Failed to reschedule scan. planUid={}", planData.getPlanUid());
			}

		} else {
			scanRescheduled = true;
		}

		// For example, an INTERRUPTED scan whose plan data saved fine still reports false, because
		// scanResultSuccess is false.
		boolean scanSuccess = scanResultSuccess && planDataPersisted && scanRescheduled;

		postScanStoppedEvent(planData.getPlanUid(), scanSuccess);
	}

	@Override
	void postScanStoppedEvent(final PlanUid planUid, final boolean completed) {
		taskStatus.ifPresent(AsyncTaskStatus::finishTask);
		engineEventBus.yoloPost(new BackupPlanScanV3StoppedEvent(planUid, completed));
	}
}
