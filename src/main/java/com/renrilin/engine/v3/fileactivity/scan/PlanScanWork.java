/*
 * Runs one scan of a backup plan as a Callable that returns a ScanResult. It first checks that V3
 * is active for backup. It then marks the plan's ScanStats as scanning, saves the plan and posts a
 * started event. Next it walks the plan's watched paths on the file system, and afterwards it
 * traverses LFV records when asked. Only the walk's outcome is returned; the LFV phase is logged
 * but does not change the result.
 */
package com.renrilin.engine.v3.fileactivity.scan;

import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.diag.scan.ActiveScanStatus;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.event.internal.BackupPlanScanV3StartedEvent;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.fileactivity.V3FileChangePublisher;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathV3;
import com.renrilin.jna.win32.ReparsePointUtility;
import com.renrilin.jna.win32.Win32JnaUtility;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.scan.IFileWalker;
import com.renrilin.throttle.IThrottlerService;
import com.renrilin.utils.Time;
import com.google.common.base.Stopwatch;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;

public class PlanScanWork implements Callable<ScanResult> {
	private static final Logger log = LoggerFactory.getLogger(PlanScanWork.class, "V3E::");

	private final PlanScanRequest scanRequest;
	private final AgentEventBus<IV3EngineEvent> engineEventBus;
	private final boolean isBackupScan;
	/**
	 * Null until getScanPaths first runs. toString also fills it, because it calls getScanPaths.
	 */
	private Set<PathV3> scanPaths; // fetched lazily
	private final boolean shouldTraverseLFV;
	private final boolean shouldWalkFS;
	/**
	 * Passed to both the persisted file walker and the LFV traverser.
	 */
	private final boolean shouldInhibitResume;
	private final V3EngineSettingsService settingsService;
	private final IPlanNetworkService planNetworkService;
	private final LFVTraverser lfvTraverser;
	private final V3FileChangePublisher fileChangePublisher;
	private final IThrottlerService throttlerService;
	private final FileUtilityService fileUtilityService;
	private final ScanWorkCommon scanWorkCommon;
	private final ILocalStorageService localStorageService;
	private final ActiveScanStatus activeScanStatus;

	public PlanScanWork(
			PlanData planData,
			boolean shouldWalkFS,
			boolean shouldTraverseLFV,
			boolean shouldInhibitResume,
			V3EngineSettingsService settingsService,
			IPlanNetworkService planNetworkService,
			LFVTraverser lfvTraverser,
			AgentEventBus<IV3EngineEvent> engineEventBus,
			V3FileChangePublisher fileChangePublisher,
			IThrottlerService throttlerService,
			ILocalStorageService localStorageService,
			ActiveScanStatus activeScanStatus,
			ScanWorkCommon scanWorkCommon)
	{
		this.settingsService = settingsService;
		this.planNetworkService = planNetworkService;
		this.lfvTraverser = lfvTraverser;
		this.scanRequest = new PlanScanRequest(planData, shouldTraverseLFV);
		this.engineEventBus = engineEventBus;
		this.isBackupScan = true;
		this.shouldWalkFS = shouldWalkFS;
		this.shouldTraverseLFV = shouldTraverseLFV;
		this.fileChangePublisher = fileChangePublisher;
		this.throttlerService = throttlerService;
		this.fileUtilityService = new FileUtilityService();
		this.scanWorkCommon = scanWorkCommon;
		this.shouldInhibitResume = shouldInhibitResume;
		this.localStorageService = localStorageService;
		this.activeScanStatus = activeScanStatus;
	}

	@Override
	public ScanResult call() {
		// When V3 is inactive, the stats are not reset and no started event is posted, yet the
		// caller still gets a SUCCESSFUL result with zero files.
		if (!settingsService.v3ActiveForBackup()) {
			log.debug("V3 is not active, skipping scan of {} for planUid={}", scanPaths, getPlanUid());
			return new ScanResult.Builder()
					.stopReason(ScanResult.StopReason.SUCCESSFUL)
					.numFilesScanned(0)
					.build();
		}

		// Stats are reset and saved before the started event and the walk, so the scanning flag
		// and start time are stored first.
		resetScanStats();
		publishStartEvent();
		ScanResult result;
		
		if (shouldWalkFS) {
			// A plan without config gets MISSING_CONFIG, which PlanScanCallback turns into a
			// delayed reschedule.
			if (!settingsService.haveConfigForPlan(getPlanUid())) {
				log.info("Skipping scan of {} for planUid={}.  No config for plan.", scanPaths, getPlanUid());
				result =  (new ScanResult.Builder()
						.stopReason(ScanResult.StopReason.MISSING_CONFIG)
						.numFilesScanned(0)
						.build());
			} else {
				log.info("Plan scan file system walk has started. {}", this);
				result = fsWalk(getPlanUid(), getScanPaths());
			}
		} else {
			log.debug("Plan scan file system walk has been inhibited. {}", this);
			result = new ScanResult.Builder()
					.stopReason(ScanResult.StopReason.SUCCESSFUL)
					.numFilesScanned(0)
					.build();
		}
		
		// LFV traversal runs after the walk even when the walk failed, found no config or was
		// inhibited. It is skipped only when the current thread's interrupt flag is set.
		if (shouldTraverseLFV && !Thread.currentThread().isInterrupted()) {
			log.info("Plan scan LFV traversal has started. {}", this);
			traverseLFV(getPlanUid());

		} else {
				log.debug("Plan scan LFV traversal has been inhibited. {}", this);
		}
		
		return result;
	}

	private void resetScanStats() {
		PlanData plan = scanRequest.planData;
		ScanStats stats = plan.getScanStats();

		// The four fields are written under the stats object's lock, so code locking on the same
		// object sees them change together.
		synchronized (plan.getScanStats()) {
			stats.setScanning(true);
			stats.setNumFilesScanned(0);
			stats.setNumBytesScanned(0L);
			stats.setLastScanStartedTs(Time.getNowInMillis());
		}

		// A failed save is only logged, and the scan goes ahead anyway.
		boolean success = planNetworkService.savePlanData(plan);
		if (!success) {
			log.warn("Failed to update lastScanStartedTs for plan={}. Scanning was rescheduled.", plan.getPlanUid());
		}
	}

	private PlanUid getPlanUid() {
		return scanRequest.planData.getPlanUid();
	}

	private Set<PathV3> getScanPaths() {
		if (scanPaths == null) {
			scanPaths = settingsService.getWatchedPaths(scanRequest.planData.getPlanUid());
		}
		return scanPaths;
	}

	protected void publishStartEvent() {
		// The only constructor sets isBackupScan to true, so this always posts.
		if (isBackupScan) {
			engineEventBus.yoloPost(new BackupPlanScanV3StartedEvent(getPlanUid()));
		}
	}

	public PlanScanRequest getScanRequest() {
		return scanRequest;
	}

	public boolean shouldTraverseLFV() {
		return shouldTraverseLFV;
	}

	public boolean shouldWalkFS() {
		return shouldWalkFS;
	}

	protected ScanResult fsWalk(PlanUid planUid, Set<PathV3> scanPaths) {
		ScanResult.Builder scanResultBuilder = new ScanResult.Builder();
		scanResultBuilder.stopReason(ScanResult.StopReason.SUCCESSFUL);
		Stopwatch sw = Stopwatch.createStarted();
		// The file count of the last successful scan, if there is one, is given to the walker as
		// an estimate of how many files to expect.
		Optional<Integer> maybeEstimatedNumFilesToScan = scanRequest.planData.getScanStats().getLastScanSucceededNumFilesScanned();
		IFileWalker fileWalker = new PersistedFileWalker(
				localStorageService,
				planUid,
				shouldInhibitResume,
				maybeEstimatedNumFilesToScan, activeScanStatus);
		FileScanningVisitor scanVisitor = new FileScanningVisitor(
				settingsService,
				fileUtilityService,
				fileChangePublisher, 
				Optional.of(planUid), 
				new ReparsePointUtility(new Win32JnaUtility()),
				throttlerService);

		// walkMultiplePaths catches every Throwable, mapping ScanInterruptedException to
		// INTERRUPTED and anything else to ERROR. This method therefore returns a result with
		// counts and duration rather than throwing.
		ScanResult result = scanWorkCommon.walkMultiplePaths(scanPaths, scanResultBuilder, sw, fileWalker, scanVisitor, fileUtilityService, log);

		log.info("Plan scan file system walk phase has finished. status={} {} duration={} numFilesScanned={} numDirsWalked={}", 
				result.getStopReason(), this, Time.getElapsedTimeString(result.getDuration()), result.getNumFilesScanned(), result.getNumDirsWalked());
		return result;
	}

	protected void traverseLFV(final PlanUid planUid) {
		// The path selection hash from settings is passed to the traverser along with the resume
		// flag.
		final MD5Value pathSelectionHash = settingsService.getPathSelectionMetaHash();
		final ScanResult result = lfvTraverser.scheduledLFVTraversal(planUid, shouldInhibitResume, pathSelectionHash);
		log.info("Plan scan LFV traversal phase has finished. status={} duration={} numRecords={}", 
				result.getStopReason(), Time.getElapsedTimeString(result.getDuration()), result.getNumFilesScanned());
	}

	@Override
	public String toString() {
		// Calling toString fetches and caches the watched paths, so logging this object can query
		// the settings service.
		return Logger.processObjects("planUid={} scanPaths={} shouldWalkFS={} shouldTraverseLFV={}",
				getPlanUid(), getScanPaths(), shouldWalkFS, shouldTraverseLFV);
	}
}
