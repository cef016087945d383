/*
 * Completion callback for a scan that covers several plans. On success or failure it logs the
 * outcome against the forced-reschedule plans, runs the base class finish step, then posts one
 * scan-stopped event for each plan in the second set. Both sets are copied at construction, so
 * later changes to the caller's sets do not reach the callback.
 */
package com.renrilin.engine.v3.fileactivity.scan;

import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.fileactivity.FileActivityMonitor;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.keys.PlanUid;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;

public class AllPlanScanCallback
		extends PathScanCallback {
	private final Set<PlanUid> forceReschedPlanUidSet;
	private final Set<PlanUid> scanCallbackPlanUids;

	public AllPlanScanCallback(final ListenableFuture<ScanResult> future,
			final AgentEventBus<IV3EngineEvent> engineEventBus,
			final Set<PlanUid> scanCallbackPlanUids,
			final Set<PlanUid> forceReschedPlanUidSet,
			final FileActivityMonitor fileActivityMonitor) {
		super(future, engineEventBus, fileActivityMonitor);
		this.forceReschedPlanUidSet = Sets.newHashSet(forceReschedPlanUidSet);
		this.scanCallbackPlanUids = ImmutableSet.copyOf(scanCallbackPlanUids);
	}

	@Override
	public void onSuccess(final ScanResult result) {
		logSuccess(result, forceReschedPlanUidSet.toArray(new PlanUid[0]));
		onFinish(true);
	}

	@Override
	public void onFailure(final Throwable t) {
		logFailure(t, forceReschedPlanUidSet.toArray(new PlanUid[0]));
		onFinish(false);
	}

	/**
	 * The base finish step runs before any stopped event is posted. The success flag is passed
	 * unchanged to every event, and an empty plan set posts nothing.
	 */
	@Override
	protected void onFinish(boolean success) {
		super.onFinish(success);
		for (final PlanUid planUid : this.scanCallbackPlanUids) {
			postScanStoppedEvent(planUid, success);
		}
	}
}
