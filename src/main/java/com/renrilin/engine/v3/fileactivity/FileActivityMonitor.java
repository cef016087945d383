package com.renrilin.engine.v3.fileactivity;

import com.renrilin.alleviate.IProcessAlleviate;
import com.renrilin.backup.ScanTimeUtil;
import com.renrilin.engine.diag.JsonUtil;
import com.renrilin.engine.diag.asynctask.AsyncTaskStatus;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.event.internal.RootPathsUpdateEvent;
import com.renrilin.engine.v3.fileactivity.scan.LFVTraversalStrategy;
import com.renrilin.engine.v3.fileactivity.scan.PathScanCallback;
import com.renrilin.engine.v3.fileactivity.scan.PlanScanCallback;
import com.renrilin.engine.v3.fileactivity.scan.PlanScanWork;
import com.renrilin.engine.v3.fileactivity.scan.ScanResult;
import com.renrilin.engine.v3.fileactivity.scan.ScanStrategy;
import com.renrilin.engine.v3.fileactivity.scan.ScanWorkFactory;
import com.renrilin.engine.v3.fileactivity.scan.ScheduledScan;
import com.renrilin.engine.v3.fileactivity.scan.ScheduledScanReason;
import com.renrilin.engine.v3.fileactivity.scan.UnscheduledScanReason;
import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.event.IEvent;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.plan.PlanType;
import com.renrilin.utils.FutureUtil;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;

/**
 * Controls the file change publisher and the listener attached to it, and schedules recurring plan
 * scans and ad hoc path scans on two separate executors.
 */
public class FileActivityMonitor {

    //========
    // Members
    //========

    private static final Logger log = LoggerFactory.getLogger(FileActivityMonitor.class, "V3E::");

    private final AgentEventBus<IV3EngineEvent> engineEventBus;
    private final FileActivityHandler activityHandler;
    private final IPlanNetworkService planNetworkService;
    private final V3EngineSettingsService settingsService;
    private final ScanWorkFactory scanWorkFactory;
    private final AtomicBoolean isStarted;

    private final ListeningScheduledExecutorService scheduledScanExecutor;
    private final ListeningScheduledExecutorService adhocScanExecutor;
    private final V3FileChangePublisher fileChangePublisher;

    /**
     * A private array is used only as a lock object.
     */
    private final Object[] PUBLISHER_STATE_MONITOR = new Object[0];
    /**
     * The flag is written only under PUBLISHER_STATE_MONITOR. It is volatile so that it can be
     * read without the lock.
     */
    @GuardedBy("PUBLISHER_STATE_MONITOR") private volatile boolean publisherIsRunning = false;  //Flag of whether the publisher is running.

    private final Object[] SCHEDULING_MONITOR = new Object[0];
    /**
     * There is at most one entry per plan, kept in insertion order. It must be read and written
     * only under SCHEDULING_MONITOR.
     */
    @GuardedBy("SCHEDULING_MONITOR")
    final Map<PlanUid, ScheduledScan> scheduledScans = new LinkedHashMap<>();

    /**
     * Entries leave this list only through removePathScanFuture or interruptAndCancelScanFutures.
     */
    @GuardedBy("SCHEDULING_MONITOR")
    private final List<ListenableFuture<ScanResult>> pathScans = new LinkedList<>();

    private final ScanTimeUtil scanTimeUtil;

    private final FutureUtil futureUtil;

    private final FileUtilityService fileUtilityService;

    @PropertyContainer
    public static class Config {
        @Property(name = "c42.engine.v3.fileactivitymonitor.shutdown.check.tries", defaultValue = "10", requiresRestart = false)
        @PropertyDescription("Max number of times we should poll that the scan thread has shut down, when cancelling a running scan.")
        static final IntProperty SHUTDOWN_NUM_CHECKS = IntProperty.create();

        @Property(name = "c42.engine.v3.fileactivitymonitor.shutdown.check.ms", defaultValue = "200", requiresRestart = false)
        @PropertyDescription("Duration between polling, when cancelling a running scan.")
        static final IntProperty SHUTDOWN_CHECK_DURATION_MS = IntProperty.create();

        @Property(name = "c42.engine.v3.fileactivitymonitor.reschedule.scan.delay.ms", defaultValue = "60000", requiresRestart = false)
        @PropertyDescription("Number of milliseconds in the future to reschedule a scan if there is a recoverable error.")
        static final IntProperty SCAN_RESCHEDULE_DELAY_MS = IntProperty.create();
    }

    //=============
    // Constructors
    //=============

    FileActivityMonitor(final V3FileChangePublisher fileChangePublisher,
                        final V3EngineSettingsService settingsService,
                        final IPlanNetworkService planNetworkService,
                        final AgentEventBus<IV3EngineEvent> engineEventBus,
                        final FileActivityHandler activityHandler,
                        final ScanWorkFactory scanWorkFactory){
        // Each executor has a single thread, so plan scans run one at a time. Ad hoc path scans
        // run on their own thread and can overlap a plan scan.
        this(fileChangePublisher,
                settingsService,
                planNetworkService,
                engineEventBus,
                activityHandler,
                scanWorkFactory,
                getExecutorWithName("v3-scheduled-scan-%d"),
                getExecutorWithName("v3-adhoc-scan-%d"),
                new ScanTimeUtil(),
                new FileUtilityService());
    }

    @VisibleForTesting
    protected FileActivityMonitor(final V3FileChangePublisher fileChangePublisher,
                                  final V3EngineSettingsService settingsService,
                                  final IPlanNetworkService planNetworkService,
                                  final AgentEventBus<IV3EngineEvent> engineEventBus,
                                  final FileActivityHandler activityHandler,
                                  final ScanWorkFactory scanWorkFactory,
                                  final ListeningScheduledExecutorService scheduledScanExecutor,
                                  final ListeningScheduledExecutorService adhocScanExecutor,
                                  final ScanTimeUtil scanTimeUtil,
                                  final FileUtilityService fileUtilityService){
        this.isStarted = new AtomicBoolean(false);
        this.scheduledScanExecutor = scheduledScanExecutor;
        this.adhocScanExecutor = adhocScanExecutor;
        this.fileChangePublisher = fileChangePublisher;
        this.activityHandler = activityHandler;
        this.settingsService = settingsService;
        this.planNetworkService = planNetworkService;
        this.engineEventBus = engineEventBus;
        this.scanTimeUtil = scanTimeUtil;
        this.scanWorkFactory = scanWorkFactory;
        this.futureUtil = new FutureUtil();
        this.fileUtilityService = fileUtilityService;
        // Both executors are registered before any work is submitted to them.
        IProcessAlleviate.getInstance().registerLowPriorityExecutorService(this.scheduledScanExecutor);
        IProcessAlleviate.getInstance().registerLowPriorityExecutorService(this.adhocScanExecutor);
    }

    //==================================
    // Public / Package-Private Methods
    //==================================

    /**
     * The Start method must be called for the V3FileActivityMonitor to be fully initialized.
     *
     */
    void startUp(){
        // A second call only logs, so startup happens once until shutDown clears the flag.
        if (!isStarted.compareAndSet(false, true)){
            log.warn("FileActivityMonitor is already started");
            return;
        }
        // This must come after isStarted is set, because startWatching does nothing while the
        // monitor is not started.
        startWatching(settingsService.getAllWatchedPaths());
        // System excludes are used only when native exclusions are enabled and a default rule set
        // exists. Otherwise null is passed to the publisher.
        List<String> systemExcludePatterns = settingsService.isNativeFileExclusionsEnabled() ?
            settingsService.getPathRulesForDefaultBackupConfigSet().map(PathSelectionRules::getSystemExcludes)
                    .map(IPatternList::getPatternStrings).orElse(null) : null;
        fileChangePublisher.setExclusions(systemExcludePatterns);

        // The overdue check first runs after 10 minutes, then 10 minutes after each run ends. It
        // shares the single scheduled-scan thread with plan scans, so a long plan scan holds it
        // back. If the check ever throws, scheduleWithFixedDelay stops repeating it.
        scheduledScanExecutor.scheduleWithFixedDelay(this::overdueScanCheck, 10, 10, TimeUnit.MINUTES);
    }

    /**
     * Interrupt any running scans and cancel any queued scans.
     */
    void interruptAndCancelScanFutures() {
        log.debug("Cancelling all scan-related futures");
        synchronized (SCHEDULING_MONITOR) {
            scheduledScans.values().forEach((s) -> s.getScanFuture().cancel(true));
            // Iterates over a copy because cancel(true) runs the direct-executor callbacks on this
            // thread. The monitor is reentrant, so one of those callbacks could change pathScans
            // while it is being iterated.
            ArrayList<ListenableFuture<ScanResult>> pathScansCopy = new ArrayList<>(pathScans);
            pathScansCopy.forEach((t) -> t.cancel(true));
            log.info("All scan-related futures have been cancelled");
            scheduledScans.clear();
            pathScans.clear();
        }
    }

    /**
     * Stops the publisher and the scan executors, then waits a bounded time for the executors to terminate.
     */
    void shutDown(){
        // Only a started monitor can shut down. A second call only logs.
        if (!isStarted.compareAndSet(true, false)){
            log.warn("FileActivityMonitor is already stopped");
            return;
        }
        // The handler is detached before the publisher stops, so it gets no events during the
        // stop.
        fileChangePublisher.removeListener(activityHandler.getListener());
        fileChangePublisher.stop();
        // shutdownNow interrupts running scans and drops queued ones, including the repeating
        // overdue check. After this, submitting to either executor is rejected.
        scheduledScanExecutor.shutdownNow();
        adhocScanExecutor.shutdownNow();
        /*
            Wait for threads to exit, polling a limited number of times.
         */
        for (int count = 0; count < Config.SHUTDOWN_NUM_CHECKS.getValueAsPrimitive(); count++) {
            final boolean scheduledExecutorTerminated = scheduledScanExecutor.isTerminated();
            final boolean adhocExecutorTerminated = adhocScanExecutor.isTerminated();
            if (adhocExecutorTerminated && scheduledExecutorTerminated) {
                log.debug("All scan-related executors have terminated.");
                return;
            } else {
                log.debug(
                        "Waiting for scan-related executors to terminate: adhocExecutorTerminated={}, scheduledExecutorTerminated={}.",
                        adhocExecutorTerminated,
                        scheduledExecutorTerminated);
                try {
                    Thread.sleep(Config.SHUTDOWN_CHECK_DURATION_MS.getValueAsPrimitive());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        log.warn("Timeout waiting for scan-related examples to terminate.".replace("examples", "executors"));
    }

    /**
     * Starts the file change publisher watching the given paths, unless it is already running.
     * @param paths The paths to ensure are being watched.
     */
    void startWatching(final Set<PathV3> paths) {
        synchronized (PUBLISHER_STATE_MONITOR) {

            // If V3 is not active, do nothing
            if (!settingsService.v3ActiveForBackup()) {
                log.debug("V3 is not active: No paths will be watched");
                return;
            }

            // If monitor has not been started, do nothing
            if (!isStarted.get()) {
                log.warn("FileActivityMonitor is not started");
                return;
            }

            // An empty path set only logs. The publisher and the listener stay as they are.
            if (!LangUtils.hasElements(paths)) {
                log.info("Watching not turned on. Empty paths.");
                return;
            }

            try {
                // The publisher is started only once. Later calls with different paths do not add
                // paths to it; they only refresh the listener.
                if (publisherIsRunning) {
                    log.debug("FileChangePublisher is already running.");
                } else {
                    log.debug("FileWatcher::startWatching. paths={}", paths);
                    fileChangePublisher.startWatching(toCaseCorrectedFileSet(paths));
                    publisherIsRunning = true;
                }
            } catch (Exception e) {
                log.error("Failed to start watching paths={}", paths, e);
            }
            // The listener is refreshed even when starting the publisher threw, and also when the
            // publisher was already running.
            updateListeners();
        }
    }

    /**
     * Stops watching the given paths if V3 is no longer active for backup.
     * @param paths
     */
    void stopWatching(final Set<PathV3> paths) {
        synchronized (PUBLISHER_STATE_MONITOR) {
            // If FileChangePublisher is not running, do nothing
            if (!publisherIsRunning) {
                log.debug("FileChangePublisher is already stopped.");
                return;
            }

            // If monitor has not been started, do nothing
            if (!isStarted.get()) {
                log.warn("FileActivityMonitor is not started");
                return;
            }

            if (!LangUtils.hasElements(paths)) {
                return;
            }

            try {
                // While V3 is active this only refreshes the listener, which re-adds it. Once the
                // publisher is stopped, the flag is false, so the next startWatching call starts
                // it again.
                if (!settingsService.v3ActiveForBackup()) {
                    log.debug("FileWatcher::stopWatching. paths={}", paths);
                    fileChangePublisher.stopWatchingAll(toCaseCorrectedFileSet(paths));
                    publisherIsRunning = false;
                }
                updateListeners();
            } catch (Exception e) {
                log.error("Failed to stop watching paths={}", paths, e);
            }
        }
    }

    /**
     * Stops watching the given paths, even if V3 is active.
     * @param paths
     */
    void forceStopWatching(final Set<PathV3> paths) {
        synchronized (PUBLISHER_STATE_MONITOR) {
            // If FileChangePublisher is not running, do nothing
            if (!publisherIsRunning) {
                log.debug("FileChangePublisher is already stopped.");
                return;
            }

            // If monitor has not been started, do nothing
            if (!isStarted.get()) {
                log.warn("FileActivityMonitor is not started");
                return;
            }

            if (!LangUtils.hasElements(paths)) {
                return;
            }

            try {
                log.debug("FileWatcher::stopWatching. paths={}", paths);
                // The flag is cleared after stopping the given paths whatever they were. Unlike
                // stopWatching, the listener is not refreshed here, so it stays attached to the
                // publisher.
                fileChangePublisher.stopWatchingAll(toCaseCorrectedFileSet(paths));
                publisherIsRunning = false;
            } catch (Exception e) {
                log.error("Failed to stop watching paths={}", paths, e);
            }
        }
    }

    /**
     * Updates listeners.
     */
    private void updateListeners() {
        // The listener is removed before it is re-added so that it is never registered twice. When
        // V3 is inactive, no listener is left attached.
        fileChangePublisher.removeListener(activityHandler.getListener());
        // If V3 is no longer active, we shouldn't add any listeners.
        if (settingsService.v3ActiveForBackup()) {
            fileChangePublisher.addListener(activityHandler.getListener(), IEvent.class);
        }
    }

    /**
     * Updates the root paths. If there are any new paths added, then schedule a path scan.
     * @param event
     */
    void updateRootPaths(final RootPathsUpdateEvent event) {
        activityHandler.updateRootPaths(event);
        // The added paths are copied into a set. The handler is updated before the scan is queued.
        // The scan both walks the file system and traverses LFV.
        final Set<PathV3> addedPaths = new HashSet<>(event.getAddedPaths());
        if (!addedPaths.isEmpty()) {
            log.info("New volumes detected. Scheduling Path scan. paths={}", addedPaths);
            schedulePathScan(addedPaths, true, true, UnscheduledScanReason.ROOT_PATHS_UPDATED);
        }
    }

    /**
     * convert a set of PathV3's to normalized, case corrected files
     *
     * @param paths
     * @return set of files corrected for case
     */
    private Set<File> toCaseCorrectedFileSet(final Set<PathV3> paths) {
        // Paths that normalize to the same file collapse into one entry.
        Set<File> filePaths = new HashSet<>();
        for (PathV3 path : paths) {
            String correctedPath = fileUtilityService.getNormalizedPath(fileUtilityService.newFile(path.getSafePath()), path.isDirectory());
            filePaths.add(fileUtilityService.newFile(correctedPath));
        }
        return filePaths;
    }

    /**
     * Schedules an ad hoc Path scan to be run for any valid paths. An ad hoc path scan is not recurring.
     * @param scanPaths
     * @param shouldWalkFS
     * @param shouldTraverseLFV
     * @param unscheduledScanReason
     */
    public void schedulePathScan(final Set<PathV3> scanPaths, final boolean shouldWalkFS, final boolean shouldTraverseLFV,
                                 final UnscheduledScanReason unscheduledScanReason) {
        log.debug("Scheduling path scan, reason: {}", unscheduledScanReason);
        synchronized (SCHEDULING_MONITOR) {
            final Callable<ScanResult> pathScanWork = scanWorkFactory.getPathScan(scanPaths,
                                                                                  shouldWalkFS,
                                                                                  shouldTraverseLFV);
            final ListenableFuture<ScanResult> future = adhocScanExecutor.submit(pathScanWork);
            // The future is added to pathScans before its callback is registered. A callback that
            // fires at once for a fast scan therefore finds the future already in the list.
            pathScans.add(future);
            Futures.addCallback(future,
                    new PathScanCallback(future, engineEventBus, this),
                    MoreExecutors.directExecutor());
        }
    }

    /**
     * Uses the Plan Interval as a heuristic to determine which backup plan should take responsibility for LFV Traversal.
     * @return the PlanUid of the plan that is associated with LFV.
     */
    Optional<PlanUid> getLFVTraversalPlanUid() {
        // Iterate through all V3 plans, and select the Plan UID with the maximum backup scan interval.
        final Set<PlanUid> allBackupPlans = planNetworkService.getAllPlanUids(PlanType.BACKUP);
        long maxScanInterval = 0;
        Optional<PlanUid> maybeBackupPlanUid = Optional.empty();
        for (PlanUid planUid : allBackupPlans) {
            long backupPlanScanInterval = settingsService.getScanInterval(planUid);
            // The comparison uses >= so that a plan with interval 0 can still be chosen, and so
            // that a tie goes to whichever plan the set yields last. For intervals of 15 minutes,
            // 1 day and 1 day, one of the two 1-day plans is chosen. An empty plan set gives an
            // empty result.
            if (backupPlanScanInterval >= maxScanInterval) {
                maxScanInterval = backupPlanScanInterval;
                maybeBackupPlanUid = Optional.of(planUid);
            }
        }
        if (maybeBackupPlanUid.isPresent()) {
            log.debug("LFV Traversal associated with planUID={}.", maybeBackupPlanUid.get());
        } else {
            log.debug("Unable to associate LFV Traversal with any backup planUID.");
        }
        return maybeBackupPlanUid;
    }

    /**
     * Calculate the delay for a scheduled Plan Scan
     * @param strategy
     * @param planData
     * @return
     */
    long calculateDelay(final ScanStrategy strategy, final PlanData planData){
        // This should run immediately, without any delay.
        if (strategy == ScanStrategy.FORCE_RESCHEDULE_NOW) {
            return 0L;
        }

        // Rescheduling occurred because the scan failed to complete for a recoverable reason.
        if (strategy == ScanStrategy.RESCHEDULE_AFTER_DELAY) {
            return Config.SCAN_RESCHEDULE_DELAY_MS.getValueAsPrimitive();
        }

        // Calculate the normal delay
        final PlanUid planUid = planData.getPlanUid();
        final long scanInterval = settingsService.getScanInterval(planUid);
        final LocalTime scanTime = settingsService.getScanTime(planUid);
        final ScanStats scanStats = planData.getScanStats();
        final long lastScanStartedTime = scanStats.getLastScanStartedTs();
        final long lastScanSucceededTime = scanStats.getLastScanSucceededTs();
        final boolean scanHasNeverCompleted = lastScanSucceededTime == 0L;
        long delay;
        // A started timestamp newer than the succeeded one means the last scan did not finish. A
        // succeeded timestamp of 0 means no scan has ever finished. Both cases scan immediately.
        if (lastScanStartedTime > lastScanSucceededTime || scanHasNeverCompleted) {
            log.debug("Last scan has not completed.  Scheduling immediately");
            delay = 0L;
        } else {
            if (scanTimeUtil.isScheduledDailyScan(scanInterval)) {
                if (scanTimeUtil.missedScheduledDailyScan(scanTime, scanInterval, lastScanSucceededTime)) {
                    log.info(
                            "Scanning immediately because the last scheduled verification scan was missed or never completed.");
                    delay = 0L;
                } else {
                    delay = scanTimeUtil.getDelayUntilScheduledDailyScan(scanTime, scanInterval);
                    log.debug("Reschedule on next daily scan. delay={}", delay);
                }
            } else {
                // Interval scheduling counts from the last success. With success at 10:00 and a 4
                // hour interval, the delay is 1.5 hours at 12:30. At 15:00 the delay is bounded to
                // 0 instead of going negative.
                final long scheduledScanTime = lastScanSucceededTime + scanInterval;
                delay = LangUtils.boundMin(scheduledScanTime - Time.getNowInMillis(), 0L);
                log.debug("Reschedule using next interval. delay={}", delay);
            }
        }


        // A later scan was requested but the delay is zero: push it out a full interval and reset the last scan times
        if(strategy == ScanStrategy.RESCHEDULE_LATER && delay == 0L) {
            log.info("Cannot schedule scan for now, resetting lastScanTime for planData={}, lastScanTime={}, strategy={}",
                    planData, Time.getTimeString(lastScanSucceededTime), strategy.name());
            delay = scanInterval;
            scanStats.setLastScanStartedTs(Time.getNowInMillis());
            scanStats.setLastScanSucceededTs(Time.getNowInMillis());
            boolean success = planNetworkService.savePlanData(planData);
            if (!success){
                log.warn("Failed to update lastScanTime for planUid={}. strategy={}", planUid, strategy.name());
            }
        }

        // On startup, delay the scan by at least the startup delay
        if (strategy == ScanStrategy.RESCHEDULE_ON_STARTUP) {
            // The scan has never been run.  Start immediately.
            if (scanHasNeverCompleted) {
                log.debug("Ignoring scan startup delay because scan has never completed.");
            } else {
                delay = Math.max(delay, settingsService.getPlanFileScanStartupDelay());
                log.debug("Reschedule on startup. delay={}", delay);
            }

        }
        return delay;
    }

    /**
     * Schedules a Plan scan to occur based on the ScanStrategy passed in. Plan scans are recurring and can be
     * delayed based on the previous execution time.
     * @param planUid
     * @param lfvTraversalStrategy
     * @param scanStrategy
     * @param scheduledScanReason
     * @return
     */
    public long schedulePlanScan(final PlanUid planUid, final LFVTraversalStrategy lfvTraversalStrategy,
            final ScanStrategy scanStrategy, final ScheduledScanReason scheduledScanReason) {
        // The public shorthand always walks the file system. It inhibits resume exactly when the
        // strategy interrupts a running scan.
        return schedulePlanScan(planUid, lfvTraversalStrategy, scanStrategy, true, scanStrategy.shouldInterruptRunningScan(),
                scheduledScanReason, Optional.empty());
    }

    /**
     * Schedules a Plan scan to occur based on the ScanStrategy passed in. Plan scans are recurring and can be
     * delayed based on the previous execution time.
     * @param planUid
     * @param lfvTraversalStrategy
     * @param scanStrategy
     * @return
     */
    long schedulePlanScan(final PlanUid planUid, final LFVTraversalStrategy lfvTraversalStrategy,
                          final ScanStrategy scanStrategy){
        // Same defaults as the public shorthand, with the reason recorded as UNSPECIFIED.
        return schedulePlanScan(planUid, lfvTraversalStrategy, scanStrategy, true, scanStrategy.shouldInterruptRunningScan(),
                ScheduledScanReason.UNSPECIFIED, Optional.empty());
    }

    /**
     * Schedules a Plan scan to occur based on the ScanStrategy passed in. Plan scans are recurring and can be
     * delayed based on the previous execution time.
     *
     * @param planUid
     * @param lfvTraversalStrategy
     * @param scanStrategy
     * @param shouldWalkFS
     * @param shouldInhibitResume
     * @param scheduledScanReason
     * @return delay - Amount of time before this scan will be run, or -1 if no scan was scheduled
     */
    public long schedulePlanScan(final PlanUid planUid, final LFVTraversalStrategy lfvTraversalStrategy,
                          final ScanStrategy scanStrategy, final boolean shouldWalkFS, final boolean shouldInhibitResume,
                          final ScheduledScanReason scheduledScanReason, final Optional<AsyncTaskStatus> taskStatus) {

        // NO_RESCHEDULE returns before taking the lock, so any existing scheduled scan for the
        // plan is left untouched.
        if (scanStrategy == ScanStrategy.NO_RESCHEDULE) {
            log.debug("Not rescheduling scan for planUid={}, strategy={}, reason={}", planUid, scanStrategy, scheduledScanReason);
            return -1L;
        }

        synchronized (SCHEDULING_MONITOR) {
            // Lookup the plan
            final Optional<PlanData> maybePlanData = planNetworkService.getPlanData(planUid);
            if (maybePlanData.isEmpty()) {
                log.info("Cannot schedule scan, unable to load Plan planUid={}", planUid);
                return -1L;
            }

            // Cancellation happens before the destination check below. A plan rejected there is
            // left with no entry in scheduledScans. A false result means the existing scan could
            // not be cancelled and stays registered.
            if (!cancelScheduledScan(planUid, scanStrategy.shouldInterruptRunningScan())){
                log.debug("Cannot schedule scan, unable to cancel scheduled scan for planUid={}", planUid);
                return -1L;
            }

            //This should be done elsewhere
            boolean traverseLFV;
            switch (lfvTraversalStrategy) {
                case ALWAYS:
                    traverseLFV = true;
                    break;
                case NEVER:
                    traverseLFV = false;
                    break;
                case WHEN_SCHEDULED:
                default:
                    final Optional<PlanUid> lfvTraversePlanUid = getLFVTraversalPlanUid();
                    // With WHEN_SCHEDULED, only the plan chosen by getLFVTraversalPlanUid
                    // traverses LFV. Every other plan scans without it.
                    traverseLFV = lfvTraversePlanUid.isPresent() && lfvTraversePlanUid.get().equals(planUid);
            }

            // Create a new scheduled scan
            if (!planNetworkService.getDestinationsForPlan(planUid).isEmpty()) {
                log.debug("Scheduling scan for V3 backup. planUid={}", planUid);
            } else if (isV3DefaultScanner()) {
                log.debug("No v1 destinations available, defaulting to v3 scanner. planUid={}", planUid);
            } else {
                log.debug("Plan is not used by V3 backup, not scheduling scan. planUid={}", planUid);
                return -1L;
            }

            // Calculate the delay
            final long delay = calculateDelay(scanStrategy, maybePlanData.get());

            // Reschedule the scan
            final long now = Time.getNowInMillis();
            final long nextScanMs = now + delay;
            // The scan stats are read after calculateDelay, so the logged times reflect any reset
            // made for RESCHEDULE_LATER.
            final ScanStats scanStats = maybePlanData.get().getScanStats();
            final long lastScanSucceededTime = scanStats.getLastScanSucceededTs();
            final long lastScanStartedTime = scanStats.getLastScanStartedTs();
            log.info("Scheduling scan for planUid={}: time={} ({}), strategy={} scheduleReason={} lastScanStartedTime={} lastScanSucceededTime={}",
                    planUid,
                    new Date(nextScanMs),
                    Time.getElapsedTimeString(delay),
                    scanStrategy.name(),
                    scheduledScanReason,
                    new Date(lastScanStartedTime),
                    new Date(lastScanSucceededTime));

            final PlanScanWork fileScan = scanWorkFactory.getPlanScan(maybePlanData.get(), shouldWalkFS, traverseLFV, shouldInhibitResume);
            // The delay is in milliseconds. The callback uses the direct executor, so it runs on
            // the thread that completes or cancels the future.
            final ListenableScheduledFuture<ScanResult> future = scheduledScanExecutor.schedule(fileScan, delay, TimeUnit.MILLISECONDS);
            PlanScanCallback callback = new PlanScanCallback(fileScan.getScanRequest(),
                                                             this,
                                                             planNetworkService,
                                                             engineEventBus,
                                                             taskStatus);
            Futures.addCallback(future, callback, MoreExecutors.directExecutor());

            // Register the scan in the map
            final ScheduledScan scheduledScan = new ScheduledScan(planUid, future, now, nextScanMs);
            // put replaces any previous entry, keeping at most one scheduled scan per plan.
            scheduledScans.put(planUid, scheduledScan);
            return delay;
        }
    }

    /**
     * Reschedules an immediate Plan scan based off the result of getLFVTraversalPlanUid, and reschedules all other Plan
     * scans for when they were scheduled to run.
     * @param taskStatus
     */
    void scheduleImmediateLFVTraversal(final Optional<AsyncTaskStatus> taskStatus) {
        Optional<PlanUid> maybePlanUid = getLFVTraversalPlanUid();
        if (maybePlanUid.isEmpty()) {
            log.info("Cannot schedule LFV traversal, unable to find a V3 PlanUID");
            return;
        }
        final PlanUid lfvAssociatedPlanUid = maybePlanUid.get();
        // Plan data is loaded here only to bail out early. schedulePlanScan loads it again under
        // the lock.
        final Optional<PlanData> maybePlanData = planNetworkService.getPlanData(lfvAssociatedPlanUid);
        if (maybePlanData.isEmpty()) {
            log.info("Cannot schedule LFV traversal, unable to load Plan planUid={}", lfvAssociatedPlanUid);
            return;
        }
        synchronized(SCHEDULING_MONITOR) {
            // The key set is copied before rescheduling because schedulePlanScan replaces entries
            // in the map. Only plans that already have an entry are rescheduled. The LFV scan
            // skips the file system walk and does not inhibit resume.
            final Set<PlanUid> everythingElse = new HashSet<>(scheduledScans.keySet());
            everythingElse.remove(lfvAssociatedPlanUid);
            log.trace("Rescheduling LFV traversal for planUid={} immediately", lfvAssociatedPlanUid);
            schedulePlanScan(lfvAssociatedPlanUid, LFVTraversalStrategy.ALWAYS, ScanStrategy.FORCE_RESCHEDULE_NOW, false, false,
                    ScheduledScanReason.PRIORITIZE_REQUESTED_SCAN, taskStatus);
            for (PlanUid planUid : everythingElse) {
                log.trace("Rescheduling plan scan for planUid={}", planUid);
                schedulePlanScan(planUid, LFVTraversalStrategy.WHEN_SCHEDULED, ScanStrategy.RESCHEDULE, ScheduledScanReason.PRIORITIZE_REQUESTED_SCAN);
            }
        }
    }

    /**
     * Reschedules an immediate Plan scan for the given plan, and reschedules all other Plan scans.
     * @param planUid
     * @param lfvTraversalStrategy
     * @param scheduledScanReason
     * @param taskStatus
     */
    void scheduleImmediatePlanScan(final PlanUid planUid, final LFVTraversalStrategy lfvTraversalStrategy,
                                   final ScheduledScanReason scheduledScanReason, final Optional<AsyncTaskStatus> taskStatus) {
        scheduleImmediatePlanScan(planUid, lfvTraversalStrategy, scheduledScanReason, taskStatus, scheduledScans);
    }

    /**
     * Reschedules an immediate Plan scan for the given plan, and reschedules all other Plan scans.
     * As opposed to {@link #scheduleImmediatePlanScan(PlanUid, LFVTraversalStrategy, ScheduledScanReason,
     * Optional)}, the scans map can be passed in here, which determines the other plan uids to reschedule.
     *
     * @param planUid
     * @param lfvTraversalStrategy
     * @param scheduledScanReason
     * @param taskStatus
     * @param scans
     */
    void scheduleImmediatePlanScan(final PlanUid planUid, final LFVTraversalStrategy lfvTraversalStrategy,
            final ScheduledScanReason scheduledScanReason, final Optional<AsyncTaskStatus> taskStatus,
            final Map<PlanUid, ScheduledScan> scans) {
        // Plan data is loaded here only to bail out early. schedulePlanScan loads it again under
        // the lock.
        final Optional<PlanData> maybePlanData = planNetworkService.getPlanData(planUid);
        if (maybePlanData.isEmpty()) {
            log.info("Cannot schedule plan scan, unable to load Plan planUid={}", planUid);
            return;
        }
        synchronized(SCHEDULING_MONITOR) {
            // The other plans are taken from the given map, copied under the lock. The requested
            // plan walks the file system and inhibits resume. The other plans use FORCE_RESCHEDULE
            // instead of RESCHEDULE.
            final Set<PlanUid> everythingElse = new HashSet<>(scans.keySet());
            everythingElse.remove(planUid);
            log.trace("Rescheduling scan for planUid={} immediately", planUid);
            schedulePlanScan(planUid, lfvTraversalStrategy, ScanStrategy.FORCE_RESCHEDULE_NOW, true, true, scheduledScanReason, taskStatus);
            for (PlanUid otherPlanUid : everythingElse) {
                log.trace("Rescheduling plan scan for planUid={}", otherPlanUid);
                schedulePlanScan(otherPlanUid, LFVTraversalStrategy.WHEN_SCHEDULED, ScanStrategy.FORCE_RESCHEDULE, ScheduledScanReason.PRIORITIZE_REQUESTED_SCAN);
            }
        }
    }

    //================================
    // Package-protected / Private API
    //================================

    private boolean isV3DefaultScanner() {
        final boolean networkUsingV3 = planNetworkService.isNetworkUsingV3();
        // The V3 scanner is the default only when the network uses V3 and no non-V3 networks are
        // available.
        final boolean areNonV3NetworksAvailable = planNetworkService.areNonV3NetworksAvailable();
        return networkUsingV3 && !areNonV3NetworksAvailable;
    }

    /**
     * Cancels the scheduled scan associated with the plan.
     * @param planUid
     * @param mayInterruptIfRunning
     * @return false if the scan failed to cancel, otherwise true.
     */
    protected boolean cancelScheduledScan(final PlanUid planUid, final boolean mayInterruptIfRunning) {
        return cancelScheduledScan(planUid, mayInterruptIfRunning, scheduledScans);
    }

    /**
     * Cancels the scheduled scan associated with the plan.
     * @param planUid
     * @param mayInterruptIfRunning
     * @param scans
     * @return false if the scan failed to cancel, otherwise true.
     */
    boolean cancelScheduledScan(final PlanUid planUid, final boolean mayInterruptIfRunning,
            final Map<PlanUid, ScheduledScan> scans) {
        // The scheduling monitor is held even when a different map is passed in.
        synchronized(SCHEDULING_MONITOR) {
            final ScheduledScan scan = scans.get(planUid);
            // A plan with no entry counts as cancelled. An entry whose future could not be
            // cancelled stays in the map.
            if (scan != null) {
                log.info("Attempting to cancel scheduled scan for planUid={}, mayInterruptIfRunning={}, scanFuture={}, scans={}",
                        planUid, mayInterruptIfRunning, scan.getScanFuture(), scans);
                final boolean cancelled = futureUtil.cancelPendingFuture(scan.getScanFuture(), mayInterruptIfRunning);
                if (cancelled) {
                    log.debug("Cancelled scheduled scan for planUid={}", planUid);
                    scans.remove(planUid);
                } else {
                    log.info("Scheduled scan for planUid={} is still running", planUid);
                }
                return cancelled;
            }
        }
        log.debug("Scheduled scan not found for planUid={}", planUid);
        return true;
    }

    /**
     * Detect scans that are overdue, and reschedule them.
     */
    void overdueScanCheck() {
        log.debug("overdueScanCheck: started");
        Stopwatch sw = Stopwatch.createStarted();
        synchronized(SCHEDULING_MONITOR) {
            // Plan ids are collected first and rescheduled afterwards. schedulePlanScan removes
            // and re-puts entries in scheduledScans, which would break an iteration still in
            // progress over its values.
            final Set<PlanUid> planUidsToReschedule = new HashSet<>();
            for (ScheduledScan scanJob : scheduledScans.values()) {
                final long now = Time.getNowInMillis();
                final long runAtMillis = scanJob.getRunAtMillis();
                log.trace("Comparing runAtMillis={} to now={} for planUid={}", runAtMillis, now, scanJob.getPlanUid());
                // The current time is read per entry. An entry at or past its run time is
                // rescheduled with the normal RESCHEDULE strategy.
                if (runAtMillis <= now) {
                    log.debug("The scheduled scan for planUid={} has expired", scanJob.getPlanUid());
                    planUidsToReschedule.add(scanJob.getPlanUid());
                }
            }
            if (!planUidsToReschedule.isEmpty()) {
                log.info("overdueScanCheck: {} scan(s) need to be rescheduled at this time, planUids={}.", planUidsToReschedule.size(), planUidsToReschedule);
            } else {
                log.debug("overdueScanCheck: no scan need to be rescheduled at this time");
            }
            for (PlanUid planUid : planUidsToReschedule) {
                log.debug("overdueScanCheck: Rescheduling scan for planUid={}.", planUid);
                schedulePlanScan(planUid, LFVTraversalStrategy.WHEN_SCHEDULED, ScanStrategy.RESCHEDULE, ScheduledScanReason.SCAN_OVERDUE);
            }
        }
        log.debug("overdueScanCheck: completed in {}", sw);
    }

    public void logScanSchedule() {
        // Copy the schedule in a synchronized manner, then log it
        LinkedList<ScheduledScan> scans = new LinkedList<>();
        synchronized (SCHEDULING_MONITOR) {
            scheduledScans.forEach((k, v) -> scans.add(v));
        }
        log.info("V3 Scan Schedule: ");
        scans.forEach(s -> log.info("  {}", s));
    }

    public JsonElement getScanSchedule() {
        // Copy the schedule in a synchronized manner, then convert it to JSON
        LinkedList<ScheduledScan> scans = new LinkedList<>();
        synchronized (SCHEDULING_MONITOR) {
            scheduledScans.forEach((k, v) -> scans.add(v));
        }
        JsonArray jArr = new JsonArray();
        for (ScheduledScan s : scans) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("PlanUid", s.getPlanUid().asPrimitive());
            jsonObject.add("RunAt", JsonUtil.toJson(new Date(s.getRunAtMillis())));
            jsonObject.add("ScheduledAt", JsonUtil.toJson(new Date(s.getScheduledAtMillis())));
            jArr.add(jsonObject);
        }
        return jArr;
    }

    public void removePathScanFuture(final ListenableFuture<ScanResult> future) {
        synchronized(SCHEDULING_MONITOR) {
            pathScans.remove(future);
        }
    }

    private static ListeningScheduledExecutorService getExecutorWithName(final String threadFormat) {
        // Daemon threads do not keep the JVM alive. The %d in the format numbers the threads.
        return MoreExecutors.listeningDecorator(
                Executors.newSingleThreadScheduledExecutor(
                        new ThreadFactoryBuilder().setNameFormat(threadFormat).setDaemon(true).build()
                )
        );
    }
}
