/*
 * Keeps the services that scan work needs and builds a fresh work object for each requested scan.
 * A scan covers either an explicit set of paths or one plan. Plan scans get every stored service
 * plus a new ScanWorkCommon. Path scans get only the settings, LFV traverser, event bus, change
 * publisher and throttler.
 */
package com.renrilin.engine.v3.fileactivity.scan;

import com.renrilin.engine.diag.scan.ActiveScanStatus;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.fileactivity.V3FileChangePublisher;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.io.path.PathV3;
import com.renrilin.throttle.IThrottlerService;

import java.util.Set;

public class ScanWorkFactory {
	/**
	 * The same service instances are shared by every work object this factory builds.
	 */
	private final AgentEventBus<IV3EngineEvent> engineEventBus;
	private final V3EngineSettingsService settingsService;
	private final IPlanNetworkService planNetworkService;
	private final LFVTraverser lfvTraverser;
	private final V3FileChangePublisher fileChangePublisher;
	private final IThrottlerService throttlerService;
	private final ILocalStorageService localStorageService;
	private final ActiveScanStatus activeScanStatus;

	public ScanWorkFactory(
			final AgentEventBus<IV3EngineEvent> engineEventBus,
			final V3EngineSettingsService settingsService,
			final IPlanNetworkService planNetworkService,
			final LFVTraverser lfvTraverser,
			final V3FileChangePublisher fileChangePublisher,
			final IThrottlerService throttlerService,
			final ILocalStorageService localStorageService,
			final ActiveScanStatus activeScanStatus)
	{
		this.engineEventBus = engineEventBus;
		this.settingsService = settingsService;
		this.planNetworkService = planNetworkService;
		this.lfvTraverser = lfvTraverser;
		this.fileChangePublisher = fileChangePublisher;
		this.throttlerService = throttlerService;
		this.activeScanStatus = activeScanStatus;
		this.localStorageService = localStorageService;
	}

	/**
	 * Local storage, the plan network service and the active scan status are not passed on for
	 * path scans.
	 */
	public PathScanWork getPathScan(Set<PathV3> paths, boolean shouldWalkFS, boolean shouldTraverseLFV) {
		return new PathScanWork(
				paths,
				shouldWalkFS,
				shouldTraverseLFV,
				settingsService,
				lfvTraverser,
				engineEventBus,
				fileChangePublisher,
				throttlerService);
	}

	/**
	 * shouldInhibitResume goes through to the persisted file walker and the LFV traverser. Each
	 * call builds a new PlanScanWork with its own ScanWorkCommon.
	 */
	public PlanScanWork getPlanScan(PlanData planData, boolean shouldWalkFS, boolean shouldTraverseLFV, boolean shouldInhibitResume) {
		return new PlanScanWork(
				planData,
				shouldWalkFS,
				shouldTraverseLFV,
				shouldInhibitResume,
				settingsService,
				planNetworkService,
				lfvTraverser,
				engineEventBus,
				fileChangePublisher,
				throttlerService,
				localStorageService,
				activeScanStatus,
				new ScanWorkCommon());
	}
}
