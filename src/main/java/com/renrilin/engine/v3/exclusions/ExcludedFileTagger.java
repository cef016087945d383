package com.renrilin.engine.v3.exclusions;

import com.renrilin.crypto.SHA256Value;
import com.renrilin.engine.diag.JsonUtil;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.engine.v3.event.internal.FileActivityExclusionsTaggingFinishedEvent;
import com.renrilin.engine.v3.event.internal.FileActivityExclusionsTaggingStartedEvent;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.fileactivity.BackupSessionTagUtil;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.localstorage.ILocalFilePathIterator;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbEngineState;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.plan.PlanType;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.throttle.IThrottlerService;
import com.renrilin.utils.FutureUtil;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.base.Suppliers;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

/**
 * Uses an {@link ILocalFilePathIterator} to iterate through the cached Local File View (LFV) and finds the file paths
 * which are selected but excluded for the requested plans, enqueuing a FileActivity event on each backup session of
 * those plans so that the paths are tagged as excluded.
 *
 * The checksums of the applied exclusions are cleared before tagging and persisted again once a full pass completes.
 *
 * This work can be invoked in two forms:
 * - Tagging Global Excludes for the engine: covers all backup plans with V3 destinations.
 * - Tagging Exclusions for a specific plan: covers the exclusions of that single plan.
 */
public class ExcludedFileTagger {
    /**
     * The logger is created with the "V3E::" prefix string.
     */
    private static final Logger log = LoggerFactory.getLogger(ExcludedFileTagger.class, "V3E::");

    /**
     * A supplier, so the executor is only built on the first get() call.
     */
    private final Supplier<ListeningScheduledExecutorService> executorService;
    private final BackupSessionStateService backupSessionStateService;
    private final ILocalStorageService localStorageService;
    private final AgentEventBus<IV3EngineEvent> engineEventBus;
    private final V3EngineSettingsService settingsService;
    private final IThrottlerService throttlerService;
    private final AgentFileUtilityService fileUtilityService;
    private final IPlanNetworkService planNetworkService;

    private final FutureUtil futureUtil;

    /**
     * The reschedule delay can be changed at runtime, because requiresRestart is false; it is read
     * each time a task is rescheduled.
     */
    @PropertyContainer
    public static class Config {
        @Property(name = "c42.engine.v3.exclusions.tagger.reschedule.delay.minutes", defaultValue = "60", requiresRestart = false)
        @PropertyDescription("The number of minutes to wait when rescheduling excluded file tagger.")
        public static TimeProperty RESCHEDULE_DELAY = TimeProperty.create(TimeUnit.MINUTES);
    }

    /** Map of tagger work, and the futures they represent, e.g. work items scheduled in the thread pool task queue */
    @GuardedBy("pendingWork")
    private final Map<ExcludedFileTaggerWork, ListenableFuture<Boolean>> pendingWork = new HashMap<>();

    /** The work task currently executing if the ExcludedFileTagger is not idle */
    private volatile ExcludedFileTaggerWork runningWork = null;

    // diagnostic data
    /** The last path being processed, null if not active */
    private volatile String currentPath = null;
    /** The count of paths which have been processed, 0 if not active */
    private volatile long pathsProcessed = 0;
    /** The start time (millis) of the processing, 0 if not active */
    private volatile long taskStartTime = 0;

    /** Module constructor */
    public ExcludedFileTagger(BackupSessionStateService backupSessionStateService,
                              ILocalStorageService localStorageService,
                              AgentEventBus<IV3EngineEvent> engineEventBus,
                              V3EngineSettingsService settingsService,
                              IPlanNetworkService planNetworkService,
                              IThrottlerService throttlerService) {
        // The memoized supplier returns the same single-thread executor on every get(), so work
        // tasks run one at a time, in turn. The thread is a daemon, so it doesn't keep the JVM
        // alive.
        this(backupSessionStateService,
             localStorageService,
             engineEventBus,
             settingsService,
             planNetworkService,
             throttlerService,
             Suppliers.memoize(() -> MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                     .setNameFormat("v3-exclusions-tagger-%d")
                     .setDaemon(true)
                     .build()))),
             new AgentFileUtilityService());
    }

    // package access for tests
    ExcludedFileTagger(BackupSessionStateService backupSessionStateService,
                       ILocalStorageService localStorageService,
                       AgentEventBus<IV3EngineEvent> engineEventBus,
                       V3EngineSettingsService settingsService,
                       IPlanNetworkService planNetworkService,
                       IThrottlerService throttlerService,
                       Supplier<ListeningScheduledExecutorService> executorService,
                       AgentFileUtilityService fileUtilityService
    ) {
        this.backupSessionStateService = Objects.requireNonNull(backupSessionStateService);
        this.localStorageService = Objects.requireNonNull(localStorageService);
        this.engineEventBus = Objects.requireNonNull(engineEventBus);
        this.settingsService = Objects.requireNonNull(settingsService);
        this.planNetworkService = Objects.requireNonNull(planNetworkService);
        this.throttlerService = Objects.requireNonNull(throttlerService);
        this.executorService = Objects.requireNonNull(executorService);
        this.fileUtilityService = fileUtilityService;
        futureUtil = new FutureUtil();
    }

    /**
     * Schedules the tagger to run immediately for all Backup plans which have V3 destinations.
     */
    public Set<PlanUid> scheduleImmediateTaggingGlobalExclusions() {
        // Only backup plans that have V3 destinations are tagged. Plans of other types, or plans
        // without V3 destinations, are dropped here.
        Set<PlanUid> v3BackupPlanUids = planNetworkService.getAllPlanUids(PlanType.BACKUP).stream()
                .filter(planNetworkService::hasV3Destinations)
                .collect(Collectors.toSet());
        // With no matching plans, nothing is scheduled and the caller gets an empty set.
        if (v3BackupPlanUids.isEmpty()) {
            log.debug("Unable to tag globally excluded files: no V3 backup PlanUids found");
            return Collections.emptySet();
        }

        ExcludedFileTaggerWork workTask = new ExcludedFileTaggerWork(v3BackupPlanUids,
                                                                     ExcludedFileTaggerWork.RequestType.GLOBAL_EXCLUDES,
                                                                     settingsService,
                                                                     fileUtilityService);
        log.debug("Tagging globally excluded files for v3BackupPlanUids={}", v3BackupPlanUids);
        // A delay of 0 runs the task as soon as the single executor thread is free.
        scheduleWorkTask(0, workTask);
        return v3BackupPlanUids;
    }

    /**
     * Schedules the tagger to run immediately for the individual plan requested, if it has V3 destinations.
     */
    public Set<PlanUid> scheduleImmediateTaggingPlanExclusions(PlanUid planUid) {
        // A plan without V3 destinations schedules nothing and returns an empty set.
        if (!planNetworkService.hasV3Destinations(planUid)) {
            log.debug("Unable to tag user excluded files: no V3 backup plans found");
            return Collections.emptySet();
        }

        Set<PlanUid> v3BackupPlanUids = Collections.singleton(planUid);
        ExcludedFileTaggerWork workTask = new ExcludedFileTaggerWork(v3BackupPlanUids,
                                                                     ExcludedFileTaggerWork.RequestType.USER_EXCLUDES,
                                                                     settingsService,
                                                                     fileUtilityService);
        log.debug("Tagging user excluded files for planUid={}", v3BackupPlanUids);
        scheduleWorkTask(0, workTask);
        return v3BackupPlanUids;
    }

    /**
     * Schedules a work task to be executed after {@code delayInMs} milliseconds.  If there is already a
     * pending task for the same request type and same PlanUids, that task will be cancelled and the new task
     * will be scheduled.  A task which cannot complete reschedules itself through this method.
     */
    private void scheduleWorkTask(long delayInMs, ExcludedFileTaggerWork workTask) {
        // Short circuit: if we are actively running the same work already do nothing.
        // Currently running work is not available in the pendingWork map.
        ExcludedFileTaggerWork running = runningWork;
        // hasEqualWork also compares scoped paths and checksums. A request for the same plans and
        // type whose paths or checksums have changed is therefore still scheduled, even while the
        // older work runs.
        if (running != null && running.hasEqualWork(workTask)) {
            log.info("Ignoring duplicate workTask={}", workTask);
            return;
        }

        // Cancel any pending work task for the same plans and request type, then schedule the new one.
        synchronized (pendingWork) {
            // pendingWork is keyed by equals(), which covers only the plans and request type. The
            // new future therefore takes the place of any earlier entry for the same plans and
            // type.
            if (!cancelAndRemoveWorkTask(workTask)) {
                log.info("Unable to cancel running workTask={}", workTask);
            }

            ListenableFuture<Boolean> workFuture = executorService.get()
                    .schedule(() -> runTagger(workTask), delayInMs, TimeUnit.MILLISECONDS);
            // The entry stays in the map while the task runs. runTagger removes it only once a
            // pass finishes.
            pendingWork.put(workTask, workFuture);
        }
    }

    /** Attempts to cancel a pending work task, removing it from the work list if cancellable */
    protected boolean cancelAndRemoveWorkTask(ExcludedFileTaggerWork workTask) {
        // Always works on this instance's own pendingWork map.
        return this.cancelAndRemoveWorkTask(workTask, pendingWork);
    }

    /** Package access for unit tests */
    boolean cancelAndRemoveWorkTask(ExcludedFileTaggerWork workTask, Map<ExcludedFileTaggerWork, ListenableFuture<Boolean>> pendingWork) {
        log.debug("Cancelling scheduled task for workTask={}, mayInterruptIfRunning={}, pendingWork={}",
                  workTask, true, pendingWork);
        // The lock is always taken on this.pendingWork, whatever map is passed in.
        synchronized (this.pendingWork) {
            ListenableFuture<Boolean> workFuture = pendingWork.get(workTask);
            // No entry for this key means nothing to cancel, and the method falls through to
            // return true.
            if (workFuture != null) {
                boolean cancelled = futureUtil.cancelPendingFuture(workFuture, true);
                if (cancelled) {
                    log.debug("Cancelled scheduled scan for workTask={}", workTask);
                    pendingWork.remove(workTask);
                } else {
                    // the task is still running; it stays in pendingWork until tagging completes
                    log.info("Unable to cancel, workTask={} is still running", workTask);
                }
                // A future that could not be cancelled stays in the map.
                return cancelled;
            }
        }

        log.debug("Task not found, workTask={}", workTask);
        // An absent task counts as success, so the caller does not log it as a failure.
        return true;
    }

    /**
     * Cancel all work, and block until the executor service's worker threads have completed.
     */
    public void tearDown() {
        log.debug("Tearing down ExcludedFileTagger");
        // Pending futures are cancelled before the executor is shut down, so shutdownNow finds no
        // queued work of its own to hand back.
        interruptAndCancelPendingWork();
        // Calling get() here builds the executor if it was never used.
        executorService.get().shutdownNow();
        try {
            // Waits at most 10 seconds. A running pass stops at its next per-path interrupt check.
            boolean success = executorService.get().awaitTermination(10, TimeUnit.SECONDS);
            if (!success) {
                log.warn("ExcludedFileTagger failed waiting for executor to shutdown took too long. {}", this);
            }
        } catch (InterruptedException e) {
            log.warn("ExcludedFileTagger interrupted when waiting for executor to shutdown. {}", e, this);
        }
        log.debug("Teardown complete");
    }

    /** Cancels and removes all pending exclusion work */
    void interruptAndCancelPendingWork() {
        log.debug("Cancelling all scheduled exclusions work tasks");
        synchronized (pendingWork) {
            // cancel(true) also interrupts a task that is already running. tagExcludedFiles checks
            // for that interrupt once per path.
            pendingWork.values().forEach(t -> t.cancel(true));
            log.info("All v3 exclusions futures have been cancelled");
            pendingWork.clear();
        }
    }

    /** The workhorse of this class, this method runs on the executor's thread and tags files as work is found */
    boolean runTagger(ExcludedFileTaggerWork workTask) {
        log.info("Starting scheduled workTask={}", workTask);
        // Tagging uses the backup throttler, so it shares the backup's throttling.
        IThrottlerInstance throttlerInstance = throttlerService.getBackupThrottlerInstance();
        boolean finished = false;
        try {
            // Any Throwable is caught, so an unexpected failure still leads to a reschedule
            // instead of ending the task.
            finished = tagExcludedFiles(workTask, throttlerInstance);
        } catch (Throwable t) {
            log.warn("Unable to tag exclusions", t);
        }
        if (!finished) {
            // With the default of 60 minutes, this is 3,600,000 ms.
            long delay = Config.RESCHEDULE_DELAY.getMillis();
            log.warn("Exclusion tagging did not finish, rescheduling with a delay of {}ms", delay);
            // The same work object is scheduled again. Its scoped paths and checksums are the ones
            // captured when it was built.
            scheduleWorkTask(delay, workTask);
        } else {
            // Only a finished pass removes the task from pendingWork.
            synchronized (pendingWork) {
                log.trace("Removing workTask={} from pending work.", workTask);
                pendingWork.remove(workTask);
            }
        }
        return finished;
    }

    /**
     * Uses a local LFV iterator to iterate over all files under the work's scoped paths.
     * For each path found in the Local File View (LFV), this CPU-intensive logic checks to see if the
     * path is excluded for any of the work's plans.  Paths which are excluded have a FileActivity
     * event created for them for each {@link BackupSession}.
     */
    boolean tagExcludedFiles(ExcludedFileTaggerWork workTask, IThrottlerInstance throttlerInstance) {
        Set<PlanUid> planUids = workTask.getPlanUids();
        // Sessions are looked up once, for the started and finished events. Tagging looks them up
        // again for each plan.
        Set<BackupSessionId> backupSessions = backupSessionStateService.getBackupSessionIds(planUids);
        Stopwatch sw = new Stopwatch();

        // && binds tighter than ||. This is true for GLOBAL_EXCLUDES, or for a USER_EXCLUDES
        // request that covers every backup plan. For example, with backup plans {A, B}, a user
        // request for {A, B} gives true, and one for {A} gives false.
        boolean shouldUpdateGlobalExclusions = workTask.getRequestType() == ExcludedFileTaggerWork.RequestType.GLOBAL_EXCLUDES ||
                !workTask.getPlanUids().isEmpty() && workTask.getPlanUids().containsAll(planNetworkService.getAllPlanUids(PlanType.BACKUP));
        engineEventBus.yoloPost(new FileActivityExclusionsTaggingStartedEvent(backupSessions));

        // the checksums currently applied by the settings service; they are persisted once tagging completes
        ExclusionsChecksumAggregate appliedChecksums = settingsService.getChecksumAggregate(planUids);

        // clear the persisted checksums before tagging; they are only written back after a complete pass
        for (PlanUid planUid : planUids) {
            log.debug("Clearing user exclusions checksum for planUid={}", planUid);
            // Any failed clear stops the pass before iteration, and the task is rescheduled.
            // Checksums already cleared stay cleared.
            if (!localStorageService.planDataClearUserExcludesHash(planUid)) {
                log.warn("Unable to clear user exclusions checksum for planUid={}", planUid);
                engineEventBus.yoloPost(new FileActivityExclusionsTaggingFinishedEvent(backupSessions));
                return false;
            }
        }
        if (shouldUpdateGlobalExclusions) {
            log.debug("Clearing global exclusions checksum");
            if (!localStorageService.engineStateExcludesDataClear()) {
                log.warn("Unable to clear global exclusions checksum");
                engineEventBus.yoloPost(new FileActivityExclusionsTaggingFinishedEvent(backupSessions));
                return false;
            }
        }

        AtomicLong exclusionsFound = new AtomicLong(0);
        AtomicLong lfvpathsProcessed = new AtomicLong(0);
        // runningWork is set only once the checksums are cleared. Until then a duplicate request
        // is not short-circuited.
        runningWork = workTask;
        try {
            // Scoped paths are top-level paths with no parent-child overlap, so no LFV path is
            // visited twice.
            for (String scopedPath : workTask.getScopedPaths()) {
                try (ILocalFilePathIterator iter = localStorageService.localFileViewGetPathIterator(scopedPath)) {
                    // The storage lock is obtained once per iterator but only held while a tagged
                    // path is handled.
                    ReentrantLock lock = localStorageService.getLock();

                    iter.seekToStart();
                    while (iter.valid()) {
                        // Checked once per path, so a cancel(true) or shutdownNow stops the pass
                        // within one record.
                        if (Thread.currentThread().isInterrupted()) {
                            log.info("Thread interrupted while tagging file exclusions.");
                            return false;
                        }
                        // wait for throttling if needed, but don't really care about the return value - don't supply a backoff
                        throttlerInstance.throttle(false);
                        // A false result aborts the whole pass, and the task is rescheduled.
                        if (!processIndividualLFVRecord(iter, planUids, lfvpathsProcessed, exclusionsFound, lock)) {
                            log.warn("Unable to tag file exclusions for planUids={}", planUids);
                            return false;
                        }
                        iter.next();
                    }
                } catch (IOException e) {
                    log.warn("IOException tagging file exclusions for planUids={}", e, planUids);
                    return false;
                }
            }
        } finally {
            // This runs on every exit from the loop, including early returns, so the finished
            // event is always posted. The diagnostic fields are also always reset to their idle
            // values.
            engineEventBus.yoloPost(new FileActivityExclusionsTaggingFinishedEvent(backupSessions));
            log.info("Finished tagging file exclusions for planUids={}, pathsProcessed={}, exclusionsFound={} duration={}ms",
                     planUids, lfvpathsProcessed, exclusionsFound, sw.getElapsed());
            runningWork = null;
            currentPath = null;
            pathsProcessed = 0;
            taskStartTime = 0;
        }

        // Persist the checksum which was applied for this work task so that it can be used on the next run.
        // Since the checksum was just applied, it will be evaluated on the next run for equality with the newly applied one.
        for (PlanUid planUid : planUids) {
            // These are the checksums read at the start of this run, not the ones stored in the
            // work task.
            SHA256Value checksum = appliedChecksums.getUserExcludesDigest(planUid);
            log.debug("Persisting user exclusions checksum for planUid={}, checksum={}", planUid, checksum);
            // A failed write is only logged. The pass still counts as finished.
            if (!localStorageService.planDataPutUserExcludesHash(planUid, checksum)) {
                log.warn("Unable to persist user exclusions checksum for planUid={}, checksum={}", planUid, checksum);
            }
        }

        if (shouldUpdateGlobalExclusions) {
            log.debug("Persisting global exclusions checksum.  systemChecksum={}, hostSystemChecksum={}",
                      appliedChecksums.getSystemExcludesDigest(), appliedChecksums.getHostSystemExcludesDigest());
            LevelDbEngineState.EngineExcludesHashData excludes = new LevelDbEngineState.EngineExcludesHashData(appliedChecksums.getSystemExcludesDigest(), appliedChecksums.getHostSystemExcludesDigest());
            if (!localStorageService.engineStateExcludesDataPut(excludes)) {
                log.warn("Unable to persist global exclusions checksum");
            }
        }

        // Returning true removes the task from pendingWork, with no reschedule.
        return true;
    }


    /**
     * Checks the iterator's current LFV record and enqueues exclusion events for the requested plans in which
     * the path is selected but excluded.  Returns false if tagging has to be aborted.
     */
    boolean processIndividualLFVRecord(ILocalFilePathIterator iter, Set<PlanUid> plans, AtomicLong lfvPathsProcessed, AtomicLong exclusionsFound, ReentrantLock lock) throws IOException {
        String path = iter.getPath();
        lfvPathsProcessed.incrementAndGet();
        // The directory flag comes from the LFV record and is passed into PathV3, so exclusion
        // rules can match on directories.
        boolean isDirectory = iter.getRecordForPath().getFileType().isDirectory();
        log.trace("Checking if path is excluded. path={}", path);
        V3EngineSettingsService.PathInterestInfo pathInterestInfo = settingsService.getInterestedPlans(new PathV3(path, isDirectory));
        // remove any plans from these results which were not scoped for this work request, leaving a set of the requested plans
        Set<PlanUid> excludedOrDeselectedPlans = Sets.intersection(pathInterestInfo.excludedBackupPlans, plans);
        Set<PlanUid> selectedAndExcludedPlans = Sets.intersection(pathInterestInfo.selectedBackupPlans,
                                                                  excludedOrDeselectedPlans);
        // A path that is excluded but not selected for a requested plan needs no tag.
        boolean pathRequiresTagging = !selectedAndExcludedPlans.isEmpty();

        if (pathRequiresTagging) {
            // Only paths that need tagging take the storage lock. Other paths never contend with
            // file events.
            lock.lock();
            try { //need the outer try to ensure the lock.unlock gets called
                log.debug("Path identified as excluded: for plans={}, {}", selectedAndExcludedPlans, path); //includes PII
                exclusionsFound.incrementAndGet();

                // the lock is held around the Get-Create FA Event section so that a FileEvent doesn't come in between
                //  the Get() and the Create()
                LocalStorageResult<LocalFile> localFile = localStorageService.localFileViewGet(path);
                if (localFile.isError()) {
                    log.warn("Error reading local file information on known path. path={}, error={}", path,
                             localFile.getErrorCode());
                    // A read error aborts the pass.
                    return false;
                }
                if (!localFile.isPresent()) {
                    // Note this should be unlikely - it would occur if the file was deleted while we were running this task
                    log.warn("Null response reading local file information on known path. path={}", path);
                    // A missing file, or a failed enqueue below, only skips this path, and tagging
                    // continues.
                    return true;
                }

                if (!createExclusionFileActivityEvents(selectedAndExcludedPlans, path, localFile.get())) {
                    log.warn("Unable to enqueue exclusion file activity event. path={} selectedButExcludedPlans={}", path,
                             selectedAndExcludedPlans);
                    return true;
                }
            } finally {
                lock.unlock();
            }
        }

        // these aren't strictly "threadsafe".  However, as they are really snapshot values, there is no need for protecting them with a lock,
        // doing so might cause contention between the thread-pool and the diagnostic reader.  Race conditions might give an odd combination of values.
        long pathsProcessed = lfvPathsProcessed.get();
        // The diagnostic fields are refreshed only every 1000 paths (1000, 2000, and so on), and
        // progress is logged every 10000. Between refreshes, toJson shows the last snapshot.
        if (pathsProcessed % 1000 == 0) {
            currentPath = path;
            this.pathsProcessed = lfvPathsProcessed.get();
            taskStartTime = System.currentTimeMillis();

            if (pathsProcessed % 10000 == 0) {
                log.info("... tagging file exclusions. pathsProcessed={} exclusionsFound={}",
                         lfvPathsProcessed, exclusionsFound);
            }
        }
        return true;
    }

    /** Enqueues the exclusion FileActivity event on each backup session of the given plans where the path isn't already tagged */
    private boolean createExclusionFileActivityEvents(Set<PlanUid> plans, String path, LocalFile localFile) {
        // One event object is enqueued on every session that needs it.
        FileActivityEvent event = new FileActivityEvent(path, localFile);
        for (PlanUid planUid : plans) {
            for (BackupSessionId bsid : backupSessionStateService.getBackupSessionIds(planUid)) {
                // Don't enqueue anything if the path is already tagged
                if (BackupSessionTagUtil.isExcludeTagged(localStorageService, localFile, bsid)) {
                    log.trace("File exclusion already tagged for backupSessionId={}, path={}", bsid, path);
                    continue;
                }

                // A missing session is skipped. It does not fail the path.
                Optional<BackupSession> session = backupSessionStateService.getBackupSession(bsid);
                if (session.isEmpty()) {
                    log.warn("Unable to get BackupSession for backupSessionId={}", bsid);
                    continue;
                }

                if (session.get().enqueueImmediate(event)) {
                    log.debug("Enqueuing file exclusion for backupSessionId={}, path={}", bsid, path);
                } else {
                    log.warn("Unable to enqueue file exclusion for backupSessionId={}, path={}, event={}", bsid, path, event);
                    // The first enqueue failure stops this path, and the remaining plans and
                    // sessions for it are not enqueued.
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Diagnostic JSON snapshot of the tagger's state.  Called from diagnostic threads, so it only reads
     * snapshot values.
     */
    public JsonElement toJson() {
        // Each volatile field is read once into a local, so a field does not change partway
        // through building this JSON. The fields may still come from different moments.
        ExcludedFileTaggerWork currentRunningWork = runningWork;
        String currentTaggingPath = currentPath;
        long currentPathsProcessed = pathsProcessed;
        long currentTaskStartTime = taskStartTime;
        // The size is read without the pendingWork lock, so it is only a snapshot.
        int currentTaskCount = pendingWork.size();
        boolean isActive = currentRunningWork != null;

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("Status", isActive ? "Active" : "Idle");
        if (isActive) {
            JsonObject activeTask = new JsonObject();
            activeTask.addProperty("RequestType", currentRunningWork.getRequestType().name());
            // The raw Collection cast passes the PlanUid set to a helper typed for a different
            // collection.
            activeTask.add("RequestedPlanUids", JsonUtil.toJsonFromGuidCollection((Collection) currentRunningWork.getPlanUids()));
            activeTask.add("ScopedPaths", JsonUtil.toJsonFromStringCollection(currentRunningWork.getScopedPaths()));
            activeTask.addProperty("CurrentPath", currentTaggingPath);
            activeTask.addProperty("PathsProcessed", currentPathsProcessed);
            activeTask.add("TaskStartTime", JsonUtil.toJson(new Date(currentTaskStartTime)));
            jsonObject.add("ActiveTask", activeTask);
        }
        jsonObject.addProperty("TaskQueueSize", currentTaskCount);
        return jsonObject;
    }
}
