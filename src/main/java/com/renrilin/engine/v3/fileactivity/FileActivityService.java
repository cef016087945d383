/*
 * Keeps the V3 engine's file watching and scan scheduling in step with plan settings, reacting to
 * events from a system bus and an engine bus. On startup it waits for the storage, settings and
 * backup-session services, builds a handler, a file change publisher with an OS-specific watcher
 * driver, a scan work factory and a monitor, registers itself on both buses, and schedules an
 * initial scan for each plan, with the formerly active plan first. Watched paths are held as a raw
 * set and a condensed set, both guarded by the raw set's lock, plus a separately locked set of
 * condensed paths missing on disk. Event handlers recompute these sets, stop and restart watching,
 * and schedule, reschedule or cancel scans through the monitor. A periodic task on a single daemon
 * thread restarts watching and scans watched paths that have newly appeared on disk, and shutDown
 * tears all of this down in order.
 */
package com.renrilin.engine.v3.fileactivity;

import com.ixlatra.service.ServiceTimeoutConfig;
import com.ixlatra.service.event.IServiceEvent;
import com.ixlatra.service.migration.USMTEnabledEvent;
import com.ixlatra.service.model.IServiceModel;
import com.renrilin.engine.diag.JsonUtil;
import com.renrilin.engine.diag.asynctask.AsyncTaskStatus;
import com.renrilin.engine.diag.scan.ActiveScanStatus;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.engine.v3.event.internal.BackupGlobalExcludesChangedEvent;
import com.renrilin.engine.v3.event.internal.BackupPlanExcludesChangedEvent;
import com.renrilin.engine.v3.event.internal.BackupSessionsV3AddedEvent;
import com.renrilin.engine.v3.event.internal.BackupSessionsV3RemovedEvent;
import com.renrilin.engine.v3.event.internal.DirectoryRequiresScanEvent;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.event.internal.IngestStateResetEvent;
import com.renrilin.engine.v3.event.internal.RootPathsUpdateEvent;
import com.renrilin.engine.v3.event.internal.ScanIntervalChangedEvent;
import com.renrilin.engine.v3.event.internal.WatchedPathsChangedEvent;
import com.renrilin.engine.v3.exclusions.ExcludedFileTagger;
import com.renrilin.engine.v3.fileactivity.scan.ActiveScanState;
import com.renrilin.engine.v3.fileactivity.scan.EngineLFVTraversalData;
import com.renrilin.engine.v3.fileactivity.scan.LFVTraversalStrategy;
import com.renrilin.engine.v3.fileactivity.scan.LFVTraverser;
import com.renrilin.engine.v3.fileactivity.scan.ScanStrategy;
import com.renrilin.engine.v3.fileactivity.scan.ScanWorkFactory;
import com.renrilin.engine.v3.fileactivity.scan.ScheduledScanReason;
import com.renrilin.engine.v3.fileactivity.scan.UnscheduledScanReason;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.filewatcher.IBackupPathsRules;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathV3;
import com.renrilin.jna.inotify.JNAInotifyFileWatcherDriver;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.fsevents.FSEventsWatcherDriver;
import com.renrilin.os.win.io.Win32FileWatcherDriver;
import com.renrilin.service.AuthScope;
import com.renrilin.service.plan.PlanNetworkUpdatedEvent;
import com.renrilin.service.plan.PlanType;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.throttle.IThrottlerService;
import com.renrilin.util.IWatchPathsCondenser;
import com.renrilin.util.WatchPathsCondenser;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.GuardedBy;

/**
 * <p>
 * This class is responsible for:
 * <ul>
 * <li>creating and managing the {@code IFileWatcherDriver} and {@code FileActivityMonitor}</li>
 * <li>receiving notifications containing {@link PlanUid}s that have had watch paths changed</li>
 * </ul>
 *
 *  This class interfaces between the {@link EventBus} and the services pertaining to the files on the file system and the archive
 * </p>
 */
@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class FileActivityService extends AbstractIdleService implements IEngineDiagResponder, IFileActivityService {
    private static final Logger log = LoggerFactory.getLogger(FileActivityService.class, "V3E::");
    private final ILocalStorageService localStorageService;
    private final V3EngineSettingsService settingsService;
    private final BackupSessionStateService backupSessionStateService;
    private final IPlanNetworkService planNetworkService;
    private final AgentEventBus<IServiceEvent> systemEventBus;
    private final AgentEventBus<IV3EngineEvent> engineEventBus;
    private final IThrottlerService throttlerService;
    /**
     * Created once here and shared with the LFVTraverser and ScanWorkFactory built in
     * initFileActivityMonitor, so scan progress they record shows up under "ActiveScanStatus" in
     * getDiagnostics.
     */
    private final ActiveScanStatus activeScanStatus;

    /**
     * Assigned only in initialize, so every event handler and delegate method that calls the
     * monitor relies on startUp having run first.
     */
    private FileActivityMonitor monitor;
    private ExcludedFileTagger excludedFileTagger;
    /**
     * Package-visible and assigned as a side effect of initFileActivityMonitor. Throttle and
     * global-exclusion events later reconfigure this same instance.
     */
    V3FileChangePublisher fileChangePublisher;

    /**
     * One daemon thread: the periodic watched-path refresher runs here, and the same executor is
     * handed to the FileActivityHandler, so their tasks run one at a time. shutDown stops it with
     * shutdownNow and waits at most 10 seconds.
     */
    private final ScheduledExecutorService executorService = MoreExecutors
            .listeningDecorator(Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                    .setNameFormat("file-activity-tasks-%d")
                    .setDaemon(true)
                    .build()));

    /**
     * Raw watched paths from settings for all plans. Its monitor also guards
     * currentCondensedWatchedPaths, so the two sets are always replaced together under one lock.
     */
    @GuardedBy("currentWatchedPaths")
    private final Set<PathV3> currentWatchedPaths;
    /**
     * Condensed form of currentWatchedPaths produced by the condenser; this is the set handed to
     * the monitor to start and stop watching.
     */
    @GuardedBy("currentWatchedPaths")
    private final Set<PathV3> currentCondensedWatchedPaths;
    /**
     * Condensed paths found missing on disk at the previous check. The next check compares against
     * it to find paths that have since appeared. Where both locks are needed, currentWatchedPaths
     * is taken first, as updateWatchPaths does.
     */
    @GuardedBy("nonExistingWatchedPaths")
    private final Set<PathV3> nonExistingWatchedPaths;

    private final IWatchPathsCondenser watchPathsCondenser;
    private final IServiceModel serviceModel;
    /**
     * Non-final so setFileUtilityService can replace it; only updateNonExistingWatchedPaths uses
     * this field, for its existence checks.
     */
    private FileUtilityService fileUtilityService;

    @PropertyContainer
    /** Properties used by this class */
    public static class Config {
        /**
         * Delay between runs of updateAndRefreshWatchPaths, 3600 seconds by default. The value is
         * read once, when scheduleWatchedPathRefresher sets up the fixed-delay task, so changing
         * it takes a restart.
         */
        @Property(name = "v3.watchedpath.check.interval.seconds", defaultValue = "3600", requiresRestart = true)
        @PropertyDescription("Number of seconds to wait between checking for newly-existing watched paths.")
        static TimeProperty WATCHED_PATH_CHECK_INTERVAL = TimeProperty.create(TimeUnit.SECONDS);

    }

    /**
     * Injection entry point. It supplies a default WatchPathsCondenser and forwards everything
     * else to the private constructor.
     */
    @Inject
    FileActivityService(
                        ILocalStorageService localStorageService,
                        BackupSessionStateService backupSessionStateService,
                        IPlanNetworkService planNetworkService,
                        V3EngineSettingsService settingsService,
                        EventBus systemEventBus,
                        @Named("v3Engine") EventBus engineEventBus,
                        IThrottlerService throttlerService,
                        IServiceModel serviceModel) {
        this(localStorageService,
             backupSessionStateService,
             planNetworkService,
             settingsService,
             systemEventBus,
             engineEventBus,
             new WatchPathsCondenser(),
             throttlerService,
             serviceModel);
    }

    /**
     * Wraps both raw Guava buses in AgentEventBus and starts all path sets empty. Nothing is
     * watched or scheduled until startUp calls initialize.
     */
    private FileActivityService(ILocalStorageService localStorageService,
                                BackupSessionStateService backupSessionStateService,
                                IPlanNetworkService planNetworkService,
                                V3EngineSettingsService settingsService,
                                EventBus systemEventBus,
                                EventBus engineEventBus,
                                IWatchPathsCondenser watchPathsCondenser,
                                IThrottlerService throttlerService,
                                IServiceModel serviceModel) {

        this.localStorageService = localStorageService;
        this.settingsService = settingsService;
        this.backupSessionStateService = backupSessionStateService;
        this.planNetworkService = planNetworkService;
        this.systemEventBus = new AgentEventBus<>(systemEventBus);
        this.engineEventBus = new AgentEventBus<>(engineEventBus);

        this.currentWatchedPaths = Sets.newHashSet();
        this.currentCondensedWatchedPaths = Sets.newHashSet();

        this.nonExistingWatchedPaths = Sets.newHashSet();
        this.watchPathsCondenser = watchPathsCondenser;
        this.throttlerService = throttlerService;
        this.activeScanStatus = new ActiveScanStatus();
        this.fileUtilityService = new FileUtilityService();

        this.serviceModel = serviceModel;
    }

    /**
     * Blocks up to the configured wait for each dependency. awaitRunning throws TimeoutException
     * if one is not running in time, which aborts startup before any monitor or subscription
     * exists. The periodic refresher is scheduled here only when the plan network uses V3;
     * onV3EnabledChange can schedule it later.
     */
    @Override
    public void startUp() throws TimeoutException {
        log.debug("STARTING", new Object[0]);
        final Stopwatch sw = Stopwatch.createStarted();

        // Wait for the services this one depends on to be running before proceeding
        final long authorizedWaitMs = ServiceTimeoutConfig.Config.AUTHORIZED_WAIT_FOR_SERVICES.getMillis();
        log.debug("Waiting {}ms for authorized services", authorizedWaitMs);
        localStorageService.awaitRunning(authorizedWaitMs, TimeUnit.MILLISECONDS);
        settingsService.awaitRunning(authorizedWaitMs, TimeUnit.MILLISECONDS);
        backupSessionStateService.awaitRunning(authorizedWaitMs, TimeUnit.MILLISECONDS);

        // The LocalStorageService should not stop running while this service is running
        localStorageService.addDependentService(this);

        // Builds the monitor and tagger, subscribes to both buses and schedules the initial
        // per-plan scans.
        initialize();

        boolean isV3 = planNetworkService.isNetworkUsingV3();
        if (isV3) {
            scheduleWatchedPathRefresher();
        }
        log.info("STARTED {} in {}", getClass().getSimpleName(), sw);
    }

    @VisibleForTesting
    void initialize() {
        // Uses an upgrader that is given this service, so it can call back into it when initialize
        // runs it.
        initialize(new FileActivityServiceUpgrader(serviceModel, this));
    }

    /**
     * Construction order matters: the handler is passed into the monitor, and the monitor must be
     * started before plans are scheduled on it. The upgrader and logScanSchedule run only when at
     * least one plan exists, after every initial scan has been queued.
     */
    @VisibleForTesting
    void initialize(FileActivityServiceUpgrader upgrader) {

        // The FileActivityHandler needs to be instantiated before the FileActivityMonitor because the monitor makes use
        // of the handler.
        FileActivityHandler fileActivityHandler = initFileActivityHandler();

        monitor = initFileActivityMonitor(fileActivityHandler);
        // The tagger shares the engine bus and throttler with the scan machinery. shutDown calls
        // its tearDown.
        excludedFileTagger = initExcludedFileRemover(backupSessionStateService, localStorageService, engineEventBus, settingsService, throttlerService);

        // Subscribed before the monitor starts, so @Subscribe handlers on this class can be
        // invoked from here on.
        this.systemEventBus.register(this);
        this.engineEventBus.register(this);

        monitor.startUp();

        // Moves the plan that was active when the engine last stopped to the front. Its initial
        // scan is then scheduled before the others.
        final Collection<PlanUid> allPlanUids = prioritizedPlanUids(planNetworkService.getAllPlanUids());
        if (allPlanUids.isEmpty()) {
            log.info("No plans at startup");
        } else {
            for (final PlanUid planUid : allPlanUids) {
                // Store a list of all watched paths
                currentWatchedPaths.addAll(settingsService.getWatchedPaths(planUid));
                // Ensures plan data exists in the local storage service
                localStorageService.planDataEnsureExists(planUid);
                // Schedule the initial scan for the plan
                monitor.schedulePlanScan(planUid, LFVTraversalStrategy.WHEN_SCHEDULED, ScanStrategy.RESCHEDULE_ON_STARTUP, ScheduledScanReason.INIT);
            }

            // Runs after all initial scans are queued and the watched-path set has been filled
            // from every plan.
            upgrader.run();

            monitor.logScanSchedule();

        }

        // Computed once from the union of every plan's watched paths. Later events and the
        // refresher recompute it under the lock.
        currentCondensedWatchedPaths.addAll(watchPathsCondenser.condenseV3WatchPaths(currentWatchedPaths));
    }

    /**
     * Replaces only the condensed set, under the shared lock. It does not touch the raw set and
     * does not start or stop any watching.
     */
    void setCurrentCondensedWatchedPaths(Set<PathV3> paths) {
        synchronized (currentWatchedPaths) {
            currentCondensedWatchedPaths.clear();
            currentCondensedWatchedPaths.addAll(paths);
        }
    }

    void setFileUtilityService(FileUtilityService fileUtilityService) {
        this.fileUtilityService = fileUtilityService;
    }

    /**
     * Creates the publisher with the OS-specific watcher driver and the backup throttler, then the
     * traverser, the scan work factory and the monitor. The publisher is kept in
     * fileChangePublisher so later events can change its throttling and exclusions.
     */
    FileActivityMonitor initFileActivityMonitor(FileActivityHandler fileActivityHandler) {
        FileUtilityService fileUtilityService = new FileUtilityService();
        IThrottlerInstance throttler = throttlerService.getBackupThrottlerInstance();
        // Whether the publisher throttles at startup comes from settings.
        // onFileWatcherThrottleChangeEvent can change it later.
        this.fileChangePublisher = new V3FileChangePublisher(getFileWatcherDriver(), throttler, settingsService.shouldThrottleFileWatcher());
        LFVTraverser lfvTraverser = new LFVTraverser(planNetworkService, settingsService, localStorageService, fileActivityHandler, fileUtilityService, throttlerService, activeScanStatus);
        ScanWorkFactory scanWorkFactory = new ScanWorkFactory(engineEventBus, settingsService, planNetworkService, lfvTraverser, fileChangePublisher, throttlerService, localStorageService, activeScanStatus);
        return new FileActivityMonitor(fileChangePublisher,
                                       settingsService,
                                       planNetworkService,
                                       engineEventBus,
                                       fileActivityHandler,
                                       scanWorkFactory);
    }

    /**
     * Builds the ExcludedFileTagger from the given services. The plan network service comes from
     * the field rather than a parameter.
     */
    ExcludedFileTagger initExcludedFileRemover(BackupSessionStateService backupSessionStateService,
                                               ILocalStorageService localStorageService,
                                               AgentEventBus<IV3EngineEvent> engineEventBus,
                                               V3EngineSettingsService settingsService,
                                               IThrottlerService throttlerService) {

        return new ExcludedFileTagger(backupSessionStateService, localStorageService, engineEventBus, settingsService, planNetworkService, throttlerService);
    }

    /**
     * Gives the handler the same single-threaded executor that runs the watched-path refresher.
     */
    FileActivityHandler initFileActivityHandler() {
        return FileActivityHandler.of(localStorageService, backupSessionStateService, planNetworkService, settingsService, engineEventBus, executorService);
    }

    /**
     * Order matters. Scan futures are cancelled and both buses unsubscribed first, so no further
     * event reaches the monitor. Then the tagger and the monitor are torn down, and finally the
     * executor is interrupted, which also stops the periodic refresher.
     */
    @Override
    public void shutDown() {
        log.debug("STOPPING", new Object[0]);
        final Stopwatch sw = Stopwatch.createStarted();
        monitor.interruptAndCancelScanFutures();
        systemEventBus.unregister(this);
        engineEventBus.unregister(this);
        excludedFileTagger.tearDown();
        monitor.shutDown();
        executorService.shutdownNow();
        try {
            // A timeout or interrupt here is only logged. Shutdown still completes and logs
            // STOPPED.
            final boolean success = executorService.awaitTermination(10, TimeUnit.SECONDS);
            if (!success) {
                log.warn("FileActivityService waiting for executor to shutdown took too long. {}", this);
            }
        } catch (InterruptedException e) {
            log.warn("FileActivityService failed when waiting for executor to shutdown. {}", this, e);
        }
        log.info("STOPPED {} in {}", getClass().getSimpleName(), sw);
    }

    /**
     * No plans are treated as removed. Each changed plan is rescheduled with FORCE_RESCHEDULE_NOW
     * after the watch paths are rebuilt.
     */
    @Subscribe
    public void onWatchedPathsChangedEvent(WatchedPathsChangedEvent event) {
        updateWatchPaths(event.getChangedPlanUids(), ImmutableList.of(), ScanStrategy.FORCE_RESCHEDULE_NOW);
    }

    /**
     * Same path rebuild as a watched-path change, but the changed plans are rescheduled with
     * FORCE_RESCHEDULE rather than FORCE_RESCHEDULE_NOW.
     */
    @Subscribe
    public void onIngestStateResetEvent(IngestStateResetEvent event) {
        updateWatchPaths(event.getChangedPlanUids(), ImmutableList.of(), ScanStrategy.FORCE_RESCHEDULE);
    }

    /**
     * Reschedules a full scan for each plan whose scan interval has changed.
     *
     * @param event the ScanIntervalChangedEvent
     */
    @Subscribe
    public void onScanIntervalChangedEvent(ScanIntervalChangedEvent event) {
        // Each changed plan gets a RESCHEDULE scan whose LFV traversal happens only
        // WHEN_SCHEDULED.
        for (PlanUid planUid : event.getChangedPlanUids()) {
            log.debug("Scheduling full scan for plan={}", planUid);
            monitor.schedulePlanScan(planUid, LFVTraversalStrategy.WHEN_SCHEDULED, ScanStrategy.RESCHEDULE, ScheduledScanReason.SCAN_INTERVAL_CHANGED);
        }
    }

    /**
     * Handles newly-added backup sessions.
     * This inspects the set of added backup sessions and, if any were added, re-caches the path rules,
     * refreshes the watched paths, and schedules an immediate full scan for each associated plan.
     *
     * @param event description of newly-added backup sessions
     */
    @Subscribe
    public void onBackupSessionsAddedEvent(BackupSessionsV3AddedEvent event) {
        // Sets remove duplicates, so a plan that gains several sessions in one event is scanned
        // only once.
        final Set<BackupSessionId> backupSessions = new HashSet<>();
        final Set<PlanUid> plans = new HashSet<>();

        for (BackupSessionId id : event.getAddedBackupSessions()) {
            backupSessions.add(id);
            plans.add(id.getPlanUid());
        }

        // An event with no sessions does nothing: no rule re-cache, no watch refresh and no scan.
        if (!plans.isEmpty()) {
            log.debug("Re-caching all path rules because of added plans={}", plans);
            settingsService.cachePathRulesForAllPlanUids(false);

            log.debug("New BackupSessions={}, updating watched paths for plans={}", backupSessions, plans);
            // Restarts watching on the existing condensed set without re-reading settings.
            // Watch-path changes for the new sessions have to arrive through updateWatchPaths.
            refreshWatchPaths();

            for (PlanUid planUid : plans) {
                // Optional.of(false) maps to LFVTraversalStrategy.NEVER in
                // rescheduleFullScanImmediately. The scan runs without an LFV traversal.
                rescheduleFullScanImmediately(planUid, Optional.of(false), ScheduledScanReason.BACKUPSESSION_ADDED, Optional.empty());
            }
        }
    }

    @Subscribe
    public void onBackupSessionsRemovedEvent(BackupSessionsV3RemovedEvent event) {
        // Collects the distinct plans that lost at least one session in this event.
        Set<PlanUid> affectedPlans = new HashSet<>();
        for (BackupSessionId bsid : event.getRemovedBackupSessions()) {
            affectedPlans.add(bsid.getPlanUid());
        }
        log.debug("BackupSession(s) removed, scan may need to be cancelled for plans={}", affectedPlans);

        for (PlanUid planUid : affectedPlans) {
            // Read after the removal. Only plans with no sessions left have their scheduled scan
            // cancelled, so a plan that had two sessions and lost one keeps its scans.
            final Set<BackupSessionId> backupSessions = backupSessionStateService.getBackupSessionIds(planUid);

            if (backupSessions.isEmpty()) {
                cancelScan(planUid);
            }
        }
    }

    @Subscribe
    public void onRootPathsUpdateEvent(RootPathsUpdateEvent event) {
        log.debug("Root paths have been updated. rootPaths={}", event.getRootPaths());
        // The event is passed to the monitor unchanged; the root paths are not stored in this
        // class.
        monitor.updateRootPaths(event);
    }

    @Subscribe
    public void onFileWatcherThrottleChangeEvent(V3EngineSettingsService.FileWatcherThrottleChangedEvent event) {
        // Applies the new setting to the publisher created in initFileActivityMonitor.
        fileChangePublisher.setShouldThrottle(event.shouldThrottle());
    }

    /**
     * Stops and restarts watching on the same condensed paths while holding the lock, so no other
     * update can swap the set in between. A copy is passed to forceStopWatching so that argument
     * is separate from the live set then given to startWatching.
     */
    private void refreshWatchPaths() {
        synchronized (currentWatchedPaths) {
            log.debug("Refreshing watched paths: {}", currentCondensedWatchedPaths);
            monitor.forceStopWatching(Sets.newHashSet(currentCondensedWatchedPaths));
            monitor.startWatching(currentCondensedWatchedPaths);
        }
    }

    /**
     * Periodic task on the executor thread. It always rebuilds the raw and condensed sets from
     * settings. It restarts watching and scans only when a condensed path missing at the previous
     * check now exists. Example: if /data was missing last run and is present now, the diff is
     * {/data}, watching restarts, and /data is scanned by walking the file system without an LFV
     * traversal.
     */
    private void updateAndRefreshWatchPaths() {
        log.debug("updateAndRefreshWatchPaths()");

        final Set<PathV3> currentSettingsServicePaths = settingsService.getAllWatchedPaths();

        synchronized (currentWatchedPaths) {
            currentWatchedPaths.clear();
            currentWatchedPaths.addAll(currentSettingsServicePaths);

            currentCondensedWatchedPaths.clear();
            currentCondensedWatchedPaths.addAll(watchPathsCondenser.condenseV3WatchPaths(currentWatchedPaths));
        }

        // Called after the first lock is released. It takes its own locks in the order
        // currentWatchedPaths, then nonExistingWatchedPaths.
        final Set<PathV3> newlyExistingPaths = updateNonExistingWatchedPaths();

        if (newlyExistingPaths.isEmpty()) {
            log.debug("Not refreshing watched paths because there are no watched paths that previously did not exist on disk");
            return;
        }

        refreshWatchPaths();

        log.debug("Scanning previously non-existent watched paths: {}", newlyExistingPaths);

        schedulePathScan(newlyExistingPaths, true, false, UnscheduledScanReason.DIR_REQUIRES_SCAN);
    }

    /**
     * Returns the condensed paths that were missing at the previous call but exist now, and stores
     * the new missing set. Example: previously missing {A,B} and now missing {B,C} returns {A} and
     * stores {B,C}. C becoming missing is recorded but not reported.
     */
    Set<PathV3> updateNonExistingWatchedPaths() {
        Set<PathV3> newNonExistingWatchedPaths = new HashSet<>();
        synchronized (currentWatchedPaths) {
            for (PathV3 path : currentCondensedWatchedPaths) {
                // Existence is checked on the path's getSafePath form through the replaceable
                // fileUtilityService.
                if (!fileUtilityService.exists(Paths.get(path.getSafePath()))) {
                    newNonExistingWatchedPaths.add(path);
                }
            }
        }

        final Set<PathV3> diff = Sets.newHashSet();
        synchronized (nonExistingWatchedPaths) {
            // Sets.difference is a live view over nonExistingWatchedPaths. It is copied into diff
            // before that set is cleared; otherwise the result would be computed against the new
            // contents.
            diff.addAll(Sets.difference(nonExistingWatchedPaths, newNonExistingWatchedPaths));
            nonExistingWatchedPaths.clear();
            nonExistingWatchedPaths.addAll(newNonExistingWatchedPaths);
        }

        return diff;
    }

    /**
     * Handles changes to the watch paths for all plans provided.
     *
     * @param plans plans whose scans are rescheduled after the watch paths are updated
     * @param removedPlans plans whose scheduled scans are cancelled; may be null or empty
     * @param strategy the scan strategy used when rescheduling
     */
    @VisibleForTesting
    void updateWatchPaths(Collection<PlanUid> plans, Collection<PlanUid> removedPlans, ScanStrategy strategy) {
        // plans must be non-null because isEmpty is called on it, while removedPlans may be null.
        // Scans for removed plans are cancelled before any paths change.
        log.debug("Updating watched paths for plans={}, removedPlans={}, strategy={}", plans, removedPlans, strategy);
        final boolean noPlansAvailable = plans.isEmpty();

        if (removedPlans != null && !removedPlans.isEmpty()) {
            log.info("Cancelling scheduled scans for removed plans={}", removedPlans);
            for (PlanUid planUid : removedPlans) {
                // A failed cancellation is only logged. The remaining plans and the path update
                // still proceed.
                if (!monitor.cancelScheduledScan(planUid, true)) {
                    log.info("Unable to cancel scheduled scan for plan={}, plans={}, removedPlans={}", planUid,
                             plans, removedPlans);
                }
            }
        }

        // Settings are read before taking the lock. The lock then covers only the swap of the path
        // sets and the watch restart.
        final Set<PathV3> currentSettingsServicePaths = settingsService.getAllWatchedPaths();

        synchronized (currentWatchedPaths) {
            final Set<PathV3> allPriorPaths = new HashSet<>(currentWatchedPaths);
            // Computed only for the debug log below. Watching stops on the whole old condensed
            // set, not just these paths.
            final Set<PathV3> removedPaths = new HashSet<>(Sets.difference(allPriorPaths, currentSettingsServicePaths));

            currentWatchedPaths.clear();
            currentWatchedPaths.addAll(currentSettingsServicePaths);

            log.debug(
                    "Updated watched paths. current={}, prior={}, priorCondensed={}, removed={}, updatedPlans={}",
                    currentWatchedPaths, allPriorPaths, currentCondensedWatchedPaths, removedPaths, plans);

            // Watching stops on the old condensed set before it is replaced, then resumes on the
            // new one, all under the lock. Readers that take the lock never see a half-built set.
            monitor.forceStopWatching(Sets.newHashSet(currentCondensedWatchedPaths));
            currentCondensedWatchedPaths.clear();
            currentCondensedWatchedPaths.addAll(watchPathsCondenser.condenseV3WatchPaths(currentWatchedPaths));
            log.debug("Condensed watch paths from raw PathSet. raw={}, condensed={}", currentWatchedPaths, currentCondensedWatchedPaths);
            // The returned diff is discarded here. The call only refreshes the stored missing set,
            // so the next periodic check compares against the paths as they are after this update.
            updateNonExistingWatchedPaths();
            monitor.startWatching(currentCondensedWatchedPaths);

            if (noPlansAvailable) {
                log.info("No plans found");
            } else {
                for (PlanUid planUid : plans) {
                    // Always ensures watch paths are refreshed, but does not necessarily execute a scan
                    monitor.schedulePlanScan(planUid, LFVTraversalStrategy.NEVER, strategy, ScheduledScanReason.WATCH_PATHS_UPDATED);
                }
            }
        }
    }

    /**
     * The monitor's boolean result is ignored here, unlike in updateWatchPaths where a failure is
     * logged.
     */
    private void cancelScan(PlanUid planUid) {
        log.debug("Cancelling scan for plan={}", planUid);
        monitor.cancelScheduledScan(planUid, true);
    }

    /**
     * Maps checkForDeletes to an LFV traversal strategy: empty gives WHEN_SCHEDULED, true gives
     * ALWAYS, false gives NEVER. The scan is then handed to the monitor to start immediately.
     */
    @Override
    public void rescheduleFullScanImmediately(PlanUid planUid,
                                              Optional<Boolean> checkForDeletes,
                                              ScheduledScanReason scheduledScanReason,
                                              Optional<AsyncTaskStatus> taskStatus) {
        log.debug("Scheduling full scan now for plan={}", planUid);
        LFVTraversalStrategy lfvTraversalStrategy;
        if (checkForDeletes.isPresent()) {
            if (checkForDeletes.get()) {
                lfvTraversalStrategy = LFVTraversalStrategy.ALWAYS;
            } else {
                lfvTraversalStrategy = LFVTraversalStrategy.NEVER;
            }
        } else {
            lfvTraversalStrategy = LFVTraversalStrategy.WHEN_SCHEDULED;
        }
        monitor.scheduleImmediatePlanScan(planUid, lfvTraversalStrategy, scheduledScanReason, taskStatus);
    }

    /**
     * Delegates directly to the monitor; the optional status is passed along unchanged.
     */
    public void scheduleImmediateLFVTraversal(Optional<AsyncTaskStatus> taskStatus) {
        monitor.scheduleImmediateLFVTraversal(taskStatus);
    }

    /**
     * Shared entry point for path scans from the periodic refresher, the directory event handler
     * and outside callers. It only logs and delegates.
     */
    public void schedulePathScan(Set<PathV3> paths,
                                 boolean shouldWalkFS,
                                 boolean shouldTraverseLFV,
                                 UnscheduledScanReason unscheduledScanReason) {
        log.debug("Scheduling path scan for paths={}", paths);
        monitor.schedulePathScan(paths, shouldWalkFS, shouldTraverseLFV, unscheduledScanReason);
    }

    /**
     * @see FileActivityService#getFileWatcherDriver(IBackupPathsRules)
     */
    public IFileWatcherDriver getFileWatcherDriver() {
        // The path rules are built from this service, and only the Linux driver receives them.
        return getFileWatcherDriver(new BackupPathsRules(this));
    }

    /**
     * <p>
     * This method is responsible for returning a {@link IFileWatcherDriver} based on the operating
     * system of the machine.
     * </p>
     *
     * @return {@link IFileWatcherDriver}
     */
    public IFileWatcherDriver getFileWatcherDriver(IBackupPathsRules backupPathsRules) {
        // Each call constructs a new driver. Windows needs no extra arguments, macOS gets the
        // backup throttler, and Linux falls back to NoopFileWatcherDriver if inotify setup throws
        // IOException. Any other OS throws RuntimeException, which during initialize stops
        // startup.
        if (SystemProperties.isOs(Os.Windows)) {
            return new Win32FileWatcherDriver();
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            IThrottlerInstance throttlerInstance = throttlerService.getBackupThrottlerInstance();
            log.debug("Using Backup throttler instance={}", throttlerInstance);
            return new FSEventsWatcherDriver(false, throttlerInstance);
        } else if (SystemProperties.isOs(Os.Linux)) {
            try {
                return new JNAInotifyFileWatcherDriver(backupPathsRules);
            } catch (IOException e) {
                log.warn("Failed to initialize the Linux file watch driver");
                return new NoopFileWatcherDriver();
            }
        } else {
            throw new RuntimeException("Unsupported platform: " + SystemProperties.getOs());
        }
    }

    /**
     * Returns the live guarded set itself, not a copy. It changes whenever watch paths are
     * rebuilt.
     */
    Set<PathV3> getWatchedPaths() {
        return currentWatchedPaths;
    }

    /**
     * Reads all plan paths straight from settings rather than from the cached watched-path sets.
     */
    public Collection<PathV3> getAllPaths() {
        return settingsService.getAllPaths();
    }

    /**
     * Active plans are the current BACKUP plans plus added minus removed. Example: backup {P1,P2},
     * added {P3}, removed {P2} gives {P1,P3}. Listening and the rule cache are always updated.
     * Watch paths are rebuilt, and removed plans' scans cancelled, only when something was added
     * or removed.
     */
    public void onPlanNetworksUpdated(PlanNetworkUpdatedEvent event) {

        Set<PlanUid> allRelevantPlanUids = Sets.newHashSet(planNetworkService.getAllPlanUids(PlanType.BACKUP));
        log.debug("current active plans count {} ", allRelevantPlanUids.size());
        allRelevantPlanUids.addAll(event.getAddedPlanUids());
        log.debug("active plans including newly added {} ", allRelevantPlanUids.size());
        allRelevantPlanUids.removeAll(event.getRemovedPlanUids());
        log.debug("active plans less newly removed {} ", allRelevantPlanUids.size());
        settingsService.ensureListening(allRelevantPlanUids);
        settingsService.cachePathRulesForAllPlanUids(false);

        if (!event.getAddedPlanUids().isEmpty() || !event.getRemovedPlanUids().isEmpty()) {
            updateWatchPaths(allRelevantPlanUids, event.getRemovedPlanUids(), ScanStrategy.FORCE_RESCHEDULE_NOW);
        }

    }

    @Subscribe
    public void onV3EnabledChange(V3EngineSettingsService.V3EnabledChangedEvent event) {
        // Uses the raw watched paths from settings rather than the condensed set that the other
        // handlers pass to the monitor.
        final boolean isEnabled = event.isEnabled();
        final Set<PathV3> allPaths = settingsService.getAllWatchedPaths();
        if (isEnabled) {
            // On enable, the rule cache is rebuilt with true, watching starts and the periodic
            // refresher is scheduled. On disable, only watching stops.
            settingsService.cachePathRulesForAllPlanUids(true);
            monitor.startWatching(allPaths);
            scheduleWatchedPathRefresher();
        } else {
            monitor.stopWatching(allPaths);
        }
    }

    /**
     * The first run comes 30 units after scheduling, and each later run starts one interval after
     * the previous one ends. With the default property in seconds, that is 30 seconds and then
     * 3600 seconds.
     */
    private void scheduleWatchedPathRefresher() {
        log.debug("Starting fileWatcherRefresher thread with an interval of {} seconds.", Config.WATCHED_PATH_CHECK_INTERVAL.getValueAsPrimitive());
        executorService.scheduleWithFixedDelay(this::updateAndRefreshWatchPaths,
                                               30, Config.WATCHED_PATH_CHECK_INTERVAL.getValueAsPrimitive(),
                                               Config.WATCHED_PATH_CHECK_INTERVAL.getDefinedUnit());
    }

    /**
     * If no plan matches the event's backup set, the event is only logged. Otherwise watch paths
     * are rebuilt for that plan with NO_RESCHEDULE.
     */
    @Subscribe
    public void onUSMTEnabledEvent(USMTEnabledEvent event) {
        final Optional<PlanUid> planUid = planNetworkService.getPlanUidForBackupSetId(event.getBackupSetId());
        if (planUid.isEmpty()) {
            log.warn("USMT enabled, but no plan found.  event={}", event);
            return;
        }
        updateWatchPaths(ImmutableList.of(planUid.get()), ImmutableList.of(), ScanStrategy.NO_RESCHEDULE);
    }

    @Subscribe
    public void onBackupPlanExcludesChangedEvent(BackupPlanExcludesChangedEvent event) {
        // Exclusions are pruned before the plan is rescheduled. Optional.empty() for
        // checkForDeletes maps to WHEN_SCHEDULED.
        log.debug("Received BackupPlanExcludesChangedEvent={}", event);
        final PlanUid changedPlanUid = event.getChangedPlanUid();
        prunePlanExclusions(changedPlanUid);
        rescheduleFullScanImmediately(changedPlanUid, Optional.empty(), ScheduledScanReason.FILE_EXCLUSIONS_CHANGED, Optional.empty());
    }

    @Subscribe
    public void onBackupGlobalExcludesChangedEvent(BackupGlobalExcludesChangedEvent event) {
        log.debug("Received BackupGlobalExcludesChangedEvent");
        // Tags excluded files for the affected plans first, then passes the new system exclude
        // patterns to the publisher.
        pruneGlobalExclusions();

        // null is passed to the publisher when native exclusions are disabled or when the default
        // backup config set has no path rules.
        final List<String> systemExcludePatterns = settingsService.isNativeFileExclusionsEnabled() ?
                settingsService.getPathRulesForDefaultBackupConfigSet()
                .map(PathSelectionRules::getSystemExcludes)
                .map(IPatternList::getPatternStrings)
                .orElse(null) :
                null;

        fileChangePublisher.setExclusions(systemExcludePatterns);
    }

    @Subscribe
    public void onDirectoryRequiresScanEvent(DirectoryRequiresScanEvent event) {
        log.debug("Received DirectoryRequiresScanEvent", event);
        // A deleted directory is not walked on disk but its LFV entries are traversed. A directory
        // that still exists is walked on disk without an LFV traversal.
        boolean shouldWalkFS = event.wasDeleted() ? false : true;
        boolean shouldTraverseLFV = event.wasDeleted();
        schedulePathScan(Sets.newHashSet(new PathV3(event.getPath(), true)), shouldWalkFS, shouldTraverseLFV, UnscheduledScanReason.DIR_REQUIRES_SCAN);
    }

    /**
     * Each plan the tagger reports is flagged so its backup session state checks for excluded
     * files.
     */
    public void pruneGlobalExclusions() {
        Set<PlanUid> planUids = excludedFileTagger.scheduleImmediateTaggingGlobalExclusions();
        backupSessionStateService.setShouldCheckForExcludedFiles(planUids);
    }

    /**
     * Same flagging as pruneGlobalExclusions, but for the plans the tagger returns for a single
     * plan's exclusion change.
     */
    public void prunePlanExclusions(PlanUid planUid) {
        Set<PlanUid> planUids = excludedFileTagger.scheduleImmediateTaggingPlanExclusions(planUid);
        backupSessionStateService.setShouldCheckForExcludedFiles(planUids);
    }

    /**
     * Returns a list with the previous active plan moved to the front and the rest left as is. If the earlier active
     * plan does not exist its ignored.
     *
     * @param unsortedPlans the list of plan uids in any order
     * @return a potentially re-sorted collection placing previous active plan first (if any is exists)
     */
    Collection<PlanUid> prioritizedPlanUids(final Set<PlanUid> unsortedPlans) {
        // Example: input {A,B,C} with stored active plan B returns B first, followed by the others
        // in the set's iteration order. With no stored active scan, or one without a plan, the set
        // order is kept.
        final LinkedList<PlanUid> sortedPlans = new LinkedList<>(unsortedPlans);
        final LocalStorageResult<ActiveScanState> maybeActiveScan = localStorageService.engineStateGetActiveScan();
        if (maybeActiveScan.isPresent()) {
            final Optional<PlanUid> formerlyActivePlanUid = maybeActiveScan.get().getPlanUid();
            if (formerlyActivePlanUid.isPresent()) {
                sortedPlans.remove(formerlyActivePlanUid.get());
                sortedPlans.addFirst(formerlyActivePlanUid.get());
            }
        }

        return sortedPlans;
    }

    /**
     * Both "CurrentWatchPaths" and "WatchedPaths" come from currentWatchedPaths. "WatcherDriver"
     * reports the class the OS check in getFileWatcherDriver selects. The last LFV traversal is
     * added only when local storage holds one.
     */
    @Override
    public JsonElement getDiagnostics() {
        JsonObject diagObj = new JsonObject();

        diagObj.add("ActiveScanStatus", activeScanStatus.toJson());
        diagObj.add("AllPaths", JsonUtil.toJson(new ArrayList<>(getAllPaths())));
        diagObj.add("CondensedWatchPaths", JsonUtil.toJson(new ArrayList<>(currentCondensedWatchedPaths)));
        diagObj.add("CurrentWatchPaths", JsonUtil.toJson(new ArrayList<>(currentWatchedPaths)));
        diagObj.add("ExclusionsTagging", excludedFileTagger.toJson());
        diagObj.add("ScanSchedule", monitor.getScanSchedule());
        diagObj.add("WatchedPaths", JsonUtil.toJson(new ArrayList<>(getWatchedPaths())));
        diagObj.addProperty("WatcherDriver", getFileWatcherDriver().getClass().getSimpleName());

        // If the last successful LFV traversal data is present, add it to the response
        LocalStorageResult<EngineLFVTraversalData> maybeLfvTraversalData = localStorageService
                .engineStateLFVTraversalDataGet();

        if (maybeLfvTraversalData.isPresent()) {
            diagObj.add("LastSuccessfulLFVTraversal", maybeLfvTraversalData.get().toJson());
        }
        return diagObj;
    }
}
