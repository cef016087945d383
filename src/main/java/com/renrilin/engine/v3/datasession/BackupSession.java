/*
 * Runs one backup session for a plan and destination: it tracks file-activity events in a current
 * queue and a future queue, schedules runs, executes them through a runner, and records the
 * results. Events come in through enqueue and enqueueImmediate, which keep the scheduled counts
 * and the remaining file and byte counts in the shared stats object in step with the queues, and
 * persist those counts after each change. A scheduled run enters runBackup, which checks
 * shouldRun, marks the session ACTIVE, starts the periodic stat jobs and hands control to the
 * runner. It then calls complete, which records timestamps, schedules the next run, announces the
 * stop and wakes any thread waiting in stopRunner. Status flags such as recovery, out of space,
 * blacklisted network and missing license are restored or refreshed from storage and from the
 * controller service, and they gate both scheduling and running.
 */
package com.renrilin.engine.v3.datasession;

import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.engine.diag.asynctask.AsyncTaskStatus;
import com.renrilin.engine.v3.IDataSession;
import com.renrilin.engine.v3.V3ToV1StatsUtil;
import com.renrilin.engine.v3.datasession.backup.validation.ValidationRetryEventBuilder;
import com.renrilin.engine.v3.event.internal.BackupV3StartedEvent;
import com.renrilin.engine.v3.event.internal.BackupV3StoppedEvent;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.localstorage.DataSyncUid;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.io.ControlException;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.os.RootPaths;
import com.renrilin.protos.client.V3LocalStorage;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.text.ParseException;
import java.time.Duration;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Extends the generic data session with backup-specific queue accounting, license and network
 * gating, stat jobs and a run/complete cycle; the inherited stats, state, log, scheduledJob and
 * runnerFinishedMonitor are shared with the base class.
 */
public class BackupSession extends AbstractDataSession<BackupSessionId> implements IDataSession {

    /**
     * Tunable timings for the session; none of them requires a restart, and each is read through
     * its getter at the point of use, so a changed value applies on the next call.
     */
    @PropertyContainer
    public static class Config {

        /**
         * Upper bound for stopRunner's wait on runnerFinishedMonitor; after it elapses stopRunner
         * returns even if complete has not signalled.
         */
        @Property(name = "v3.backup.session.stop.timeout", defaultValue = "60", requiresRestart = false)
        @PropertyDescription(value = "The maximum number of seconds a BackupSession " +
            "may wait for itself to shutdown.")
        static TimeProperty STOP_TIMEOUT = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Passed as the period to the destination stat job started in scheduleStatJobs on each
         * active run.
         */
        @Property(name = "v3.backup.session.statExec.frequency.destination", defaultValue = "5", requiresRestart = false)
        @PropertyDescription(value = "The frequency (in minutes) at which stats will be sent to the destination.")
        public static final TimeProperty DESTINATION_FREQUENCY = TimeProperty.create(TimeUnit.MINUTES);

        /**
         * Period for the authority stat job, which is only scheduled when the destination is not
         * also the authority.
         */
        @Property(name = "v3.backup.session.statExec.frequency.authority", defaultValue = "15", requiresRestart = false)
        @PropertyDescription(value = "The frequency (in minutes) at which stats will be sent to the authority.")
        public static final TimeProperty AUTHORITY_FREQUENCY = TimeProperty.create(TimeUnit.MINUTES);

        /**
         * Period handed to the controller service for the periodic backup stat job created
         * alongside the other two.
         */
        @Property(name = "v3.backup.session.statExec.frequency.log.min", defaultValue = "5", requiresRestart = false)
        @PropertyDescription(value = "The frequency (in minutes) at which stats will be logged to the service log.")
        public static final TimeProperty LOG_FREQUENCY = TimeProperty.create(TimeUnit.MINUTES);

        /**
         * Bounds the polling loop in pauseAndWait; with the default 30 seconds the loop sleeps one
         * second per pass for roughly 30 passes.
         */
        @Property(name = "v3.backup.session.pauseWait.waitDuration.sec", defaultValue = "30", requiresRestart = false)
        @PropertyDescription(value = "Max duration to wait for the backup to become inactive, when performing a blocking pause.")
        static final TimeProperty PAUSE_WAIT_DURATION = TimeProperty.create(TimeUnit.SECONDS);

    }

    /**
     * Supplies external answers and actions: run window, license, blacklist, V3 enablement,
     * stat-job scheduling and started/stopped messages.
     */
    private final BackupSessionControllerService backupSessionControllerService;
    private final ILocalStorageService localStorageService;
    private final BackupRunner runner;
    /**
     * Per-run counters created once per session and read when periodic and stopped stats are
     * logged.
     */
    private final BackupSessionActiveStats activeStats;
    private final IBackupSessionScheduleUtil scheduleUtil;
    /**
     * Empty until the first scheduleStatJobs call; the job is cancelled in cancelScheduledStatJobs
     * but the Optional keeps the cancelled future afterwards.
     */
    private Optional<ScheduledFuture<?>> scheduledDestinationStatJob;
    private Optional<ScheduledFuture<?>> scheduledAuthorityStatJob;
    /**
     * Null until the first active run, which is why cancelScheduledStatJobs null-checks it instead
     * of using an Optional.
     */
    private ScheduledFuture<?> scheduledPeriodicBackupStatJob;
    private final AgentEventBus<IV3EngineEvent> engineEventBus;
    /**
     * Volatile because getDataSyncUid reads it without the session lock while resetDataSyncUid may
     * replace it.
     */
    private volatile DataSyncUid dataSyncUid;
    /**
     * Volatile because shouldRun reads it without the session lock; updateRunWindow replaces it
     * with the controller's current window for the plan.
     */
    private volatile RunWindow runWindow;

    /**
     * One value per exit point of enqueueWorkForRetry, so callers can tell which step stopped the
     * retry.
     */
    public enum EnqueueResult {
        LOCALSTORAGERESULT_ERROR, LOCAL_FILE_NOT_FOUND_ERROR, FAILED_TO_UNTAG_PATH_ERROR, FAILED_TO_REMOVE_EXCLUDED_TAG_ERROR, FAILED_TO_ENQUEUE_WORK_FOR_RETRY_ERROR, SUCCESS
    }

    protected BackupSession(
        BackupSessionId id,
        BackupSessionControllerService backupSessionControllerService,
        ILocalStorageService localStorageService,
        BackupRunner runner,
        AgentEventBus<IV3EngineEvent> engineEventBus,
        Optional<IBackupSessionScheduleUtil> scheduleUtil,
        Optional<ScheduledExecutorService> exec,
        Optional<SessionStats> stats,
        Optional<AbstractDataSession.State> state,
        Optional<EnumSet<AbstractDataSession.Status>> status
    ) {
        // The base constructor must run first because the restore steps below call getId() and the
        // status helpers.
        super(BackupSession.class, id, localStorageService, state, status, exec, stats);
        this.backupSessionControllerService = backupSessionControllerService;
        this.localStorageService = localStorageService;
        // With no schedule helper supplied, a default BackupSessionScheduleUtil is created.
        this.scheduleUtil = scheduleUtil.orElseGet(BackupSessionScheduleUtil::new);
        this.runner = runner;
        this.engineEventBus = engineEventBus;
        this.activeStats = new BackupSessionActiveStats(id);
        this.scheduledDestinationStatJob = Optional.empty();
        this.scheduledAuthorityStatJob = Optional.empty();
        // Restoring the persisted uid, then the persisted status flags, then the run window means
        // a storage error stops construction with an IllegalStateException before the session can
        // be scheduled.
        this.dataSyncUid = restorePersistedDataSyncUid();
        restorePersistedBackupState();
        updateRunWindow();
    }

    /**
     * Rebuilds status flags that must survive a restart: a persisted RECOVER validation state sets
     * IN_RECOVERY, and persisted out-of-space stats with a reason set DESTINATION_OUT_OF_SPACE.
     */
    private void restorePersistedBackupState() {
        final LocalStorageResult<V3LocalStorage.BackupSessionDataRecord.ValidationState> validationStateResult = localStorageService.backupSessionDataGetValidationState(getId());
        if (validationStateResult.isError()) {
            log.error("Unable to load ValidationState: {}", validationStateResult.getErrorCode());
            // A read failure is fatal rather than defaulting, so the session never starts with an
            // unknown recovery state.
            throw new IllegalStateException();
        } else if (validationStateResult.get() == V3LocalStorage.BackupSessionDataRecord.ValidationState.RECOVER) {
            addStatus(Status.IN_RECOVERY);
        }
        log.debug("Restored persisted validationState. isInRecovery={}", isInRecovery());

        final LocalStorageResult<OutOfSpaceStats> outOfSpaceStats = localStorageService.destinationDataGetOutOfSpaceStats(getId().getDestinationGuid());
        if (outOfSpaceStats.isError()) {
            log.error("Unable to load persisted OutOfSpaceStats: {}", outOfSpaceStats.getErrorCode());
            throw new IllegalStateException();
        } else if (outOfSpaceStats.isPresent() && outOfSpaceStats.get() != null && outOfSpaceStats.get().getReason() != null) {
            addStatus(Status.DESTINATION_OUT_OF_SPACE);
        }
        log.debug("Restored persisted OutOfSpaceStats. isOutOfSpace={}", isDestinationOutOfSpace());
    }

    /**
     * Loads the stored uid for this session; a storage error throws, while a successful result is
     * returned as stored.
     */
    private DataSyncUid restorePersistedDataSyncUid() {
        final LocalStorageResult<DataSyncUid> dataSyncUidResult = localStorageService.backupSessionDataGetDataSyncUid(getId());
        if (dataSyncUidResult.isError()) {
            log.error("Unable to load DataSyncUid: {}", dataSyncUidResult.getErrorCode());
            throw new IllegalStateException();
        }
        return dataSyncUidResult.get();
    }

    @Override
    public boolean enqueue(FileActivityEvent event) {
        log.debug("enqueue({})", event);
        // Unsupported file types are reported as handled (true) so callers do not treat them as
        // failures, yet nothing is queued or counted.
        if (isUnsupportedForBackup_TMP__PL88086(event)) {
            log.info("Ignoring enqueue of unsupported file type from event={}", event);
            return true;
        }

        // A file already waiting in the current queue is routed to enqueueImmediate so the new
        // event replaces the current entry and the remaining counts, not the scheduled counts,
        // absorb the change.
        if (isInCurrentQueue(event)) {
            return enqueueImmediate(event);
        }

        // If it's in the future queue to be backed up later, it's already accounted for
        final LocalStorageResult<FileActivityEvent> futureQueueEvent = localStorageService.fileActivityQueueFindEventInFutureQueue(getId(), event.getFilePath());
        // A read error is only logged; the code then goes on as if no future entry exists,
        // counting the event as a new file.
        if (futureQueueEvent.isError()) {
            log.warn("Unable to read from future queue for file={} errcode={}", event.getFilePath(), futureQueueEvent.getErrorCode());
        }
        // If we have a existing file, take off one file from the adjustment, and add the size delta adjustment
        int fileAdjustment = 1;
        long byteAdjustment = event.getLength();
        // Example: a new 500-byte event replacing a 300-byte future entry gives fileAdjustment 0
        // and byteAdjustment 200, so the scheduled totals grow by the size difference only.
        if (futureQueueEvent.isPresent()) {
            --fileAdjustment;
            byteAdjustment -= futureQueueEvent.get().getLength();
        }

        // Counts are only adjusted after the store accepts the event, so a failed enqueue leaves
        // the scheduled totals unchanged.
        final boolean enqueued = localStorageService.fileActivityQueueEnqueueForFuture(event, getId());
        if (enqueued) {
            // Adjusting and persisting inside the stats lock keeps the persisted record consistent
            // with concurrent adjustments from other enqueue calls.
            synchronized (stats) {
                // Keep store updated with new scheduled files
                stats.adjustNumScheduledFiles(fileAdjustment);
                stats.adjustNumScheduledBytes(byteAdjustment);
                localStorageService.backupSessionDataPutBackupSessionStats(stats);
            }
            log.trace("Adding {} bytes to scheduled queue for file: {}", event.getLength(), event.getFilePath());
        }
        return enqueued;
    }

    /**
     * Add an event that needs to be backedup immediately.
     */
    @Override
    public boolean enqueueImmediate(FileActivityEvent event) {
        log.debug("enqueueImmediate({})", event);
        if (isUnsupportedForBackup_TMP__PL88086(event)) {
            log.info("Ignoring immediate enqueue of unsupported file type from event={}", event);
            return true;
        }

        // If we change existing files, this can be fewer than 1 more file
        int fileAdjustment = 1;
        long byteAdjustment = event.getLength();

        // A future-queue entry for the same path is moved to the current queue: its scheduled
        // count and bytes are withdrawn and the full new event is added to the remaining totals.
        final LocalStorageResult<FileActivityEvent> futureQueueEvent
            = localStorageService.fileActivityQueueFindEventInFutureQueue(getId(), event.getFilePath());
        if (futureQueueEvent.isError()) {
            log.warn("Unable to read from future queue for file={} errcode={}", event.getFilePath(), futureQueueEvent.getErrorCode());
        }
        // If it's in the future to queue, remove it from the future queue and remove the adjustments
        if (futureQueueEvent.isPresent()) {
            // Removal happens before the current-queue enqueue so the path is not held in both
            // queues at once.
            localStorageService.fileActivityQueueRemoveFromFuture(getId(), event);
            // Example: a 300-byte future entry and a 500-byte new event give scheduled -1 file and
            // -300 bytes here, then remaining +1 file and +500 bytes below.
            synchronized (stats) {
                stats.adjustNumScheduledFiles(-1);
                stats.adjustNumScheduledBytes(-futureQueueEvent.get().getLength());
            }
        } else {
            // It's not in the future queue, maybe it's in the current queue,
            // in which case the existing entry's file count and size need to be accounted for
            final LocalStorageResult<FileActivityEvent> currentQueueEvent
                = localStorageService.fileActivityQueueFindEventInCurrentQueue(getId(), event.getFilePath());
            if (currentQueueEvent.isError()) {
                log.warn("Unable to read from current queue for file={} errcode={}", event.getFilePath(), currentQueueEvent.getErrorCode());
            }
            // Example: a 300-byte current entry and a 500-byte new event give remaining +0 files
            // and +200 bytes, because the entry is replaced, not duplicated.
            if (currentQueueEvent.isPresent()) {
                // We already have one in the current queue, so the current adust is wrong
                --fileAdjustment;
                byteAdjustment -= currentQueueEvent.get().getLength();
            }
        }

        // Remaining counts change only if the store accepted the event; the future-queue
        // withdrawal above has already been applied either way.
        final boolean enqueued = localStorageService.fileActivityQueueEnqueue(event, getId());
        if (enqueued) {
            synchronized (stats) {
                // Keep counts of remaining files and bytes up to date
                stats.adjustNumRemainingFileToBackup(fileAdjustment);
                stats.adjustNumRemainingSourceBytes(byteAdjustment);
            }
            log.trace("Adding {} bytes to current queue for file: {}", event.getLength(), event.getFilePath());
        }
        // Persists after every call, including a failed enqueue, so any scheduled-count change
        // made above reaches the store.
        localStorageService.backupSessionDataPutBackupSessionStats(stats);
        return enqueued;
    }

    /**
     * Re-queues a file by rebuilding an event from its local file record, clearing its session
     * tags and enqueuing it either now or for later; each failing step returns its own
     * EnqueueResult and stops the sequence.
     */
    public EnqueueResult enqueueWorkForRetry(String filePath, boolean enqueueImmediate, boolean requiresTodoStatRollback) {
        log.debug("enqueueWorkForRetry({})", filePath);
        final LocalStorageResult<LocalFile> localFileResult = localStorageService.localFileViewGet(filePath);
        if (localFileResult.isError()) {
            return EnqueueResult.LOCALSTORAGERESULT_ERROR;
        }
        // A successful read with no record means the path is unknown locally, so nothing can be
        // rebuilt from it.
        if (localFileResult.get() == null) {
            log.debug("local file not found during re-enqueue of file={}", filePath);
            return EnqueueResult.LOCAL_FILE_NOT_FOUND_ERROR;
        }

        FileActivityEvent event = ValidationRetryEventBuilder.buildRetryEvent(filePath, localFileResult.get());

        // Only roll back the todo stats when the file is not queued anywhere anymore
        if (requiresTodoStatRollback && !isInCurrentQueue(event) && !isInFutureQueue(event)) {
            // Rolling back the todo file and byte counts
            synchronized (stats) {
                stats.adjustNumRemainingFileToBackup(-1);
                stats.adjustNumRemainingSourceBytes(-event.getLength());
            }
            log.debug("Rolling back {} bytes during re-enqueue of file={}", event.getLength(), event.getFilePath());
            localStorageService.backupSessionDataPutBackupSessionStats(stats);
        }

        // Both tags are removed before enqueuing, since a path still tagged for this session or
        // marked excluded would not be treated as new work.
        final boolean untagResult = localStorageService.localFileViewRemoveSessionTag(event.getFilePath(), getId());
        if (!untagResult) {
            log.error("Failed to untag the path for this backup session. path={}", event.getFilePath());
            return EnqueueResult.FAILED_TO_UNTAG_PATH_ERROR;
        }

        final boolean untagExcludedResult = localStorageService.localFileViewRemoveSessionExcludeTag(event.getFilePath(), getId());
        if (!untagExcludedResult) {
            log.error("Failed remove excluded tag for this backup session. path={}", event.getFilePath());
            return EnqueueResult.FAILED_TO_REMOVE_EXCLUDED_TAG_ERROR;
        }

        boolean enqueued;
        // Choosing enqueue sends the work to the future queue unless the path is already in the
        // current queue, in which case enqueue itself forwards it to enqueueImmediate.
        if (enqueueImmediate) {
            enqueued = enqueueImmediate(event);
        } else {
            enqueued = enqueue(event);
        }

        if (!enqueued) {
            log.warn("Failed to enqueue work for retry. path={}", filePath);
            return EnqueueResult.FAILED_TO_ENQUEUE_WORK_FOR_RETRY_ERROR;
        }

        return EnqueueResult.SUCCESS;
    }

    /**
     * Forwards the flag to the runner, which holds the pruning state.
     */
    public void setFileActivityExclusionsPruning(boolean isPruning) {
        this.runner.setFileActivityExclusionsPruning(isPruning);
    }

    /**
     * Forwards scan state to the runner; logBackupStartedStats later reads it back from the
     * runner.
     */
    public void setScanRunning(boolean scanning) {
        this.runner.setScanRunning(scanning);
    }

    /**
     * Refreshes the blacklist and license status flags before the base class decision, so both
     * checks run on every call and update status even when false is returned.
     */
    @Override
    boolean shouldSchedule() {
        if (checkNetworkBlacklisted()) {
            return false;
        }
        if (!checkBackupLicense()) {
            return false;
        }
        return super.shouldSchedule();
    }

    /**
     * Entry point for a requested run at a given time: it ends a pause, drops to IDLE when
     * scheduling is not allowed, ignores the request while a run is ACTIVE, and otherwise asks the
     * schedule helper for the next usable time.
     */
    @Override
    synchronized void scheduleAt(long executionTimestamp) {
        if (isPaused()) {
            log.info("session unpaused");
            // Writing 0 replaces the future resume time that pause() stores, and the new value is
            // persisted.
            setResumeTimestamp(0);
        }

        if (!shouldSchedule()) {
            // Setting IDLE only on a change avoids redundant state transitions when the session is
            // already idle.
            if (!isIdle()) {
                setState(State.IDLE);
            }

            return;
        }

        if (isActive()) {
            log.debug("Already ACTIVE, ignoring start request");
            return;
        }

        // The schedule helper may move the requested time to the next available slot, so the
        // actual run can be later than executionTimestamp.
        schedule(scheduleUtil.getNextAvailableTimestamp(this, executionTimestamp));
    }

    /**
     * Updates the in-memory resume time first and then persists it; a failed write is only logged,
     * so memory and store can differ until the next successful write.
     */
    @VisibleForTesting
    void setResumeTimestamp(long resumeTimestamp) {
        stats.setResumeTimestamp(resumeTimestamp);
        boolean success = localStorageService.backupSessionDataPutBackupSessionStats(stats);
        if (!success) {
            log.warn("Unable to set resumeTimestamp.");
        }
    }

    @Override
    public Optional<DestinationGuid> getStorageDestinationGuid() {
        // Built with ofNullable, so an id without a destination guid yields an empty Optional
        // rather than an exception.
        return Optional.ofNullable(this.id.getDestinationGuid());
    }

    @Override
    public SessionStats getSessionStats() {
        return stats;
    }

    /**
     * Logs remaining totals from the persisted stats next to the current run's counters, and skips
     * inactive sessions to keep the log quiet.
     */
    public void logPeriodicStats() {
        SessionStats currentStats = getSessionStats();

        // Don't bother logging information if there is nothing transpiring
        if (currentStats.isActive() == false) {
            return;
        }

        BackupSessionActiveStats currentActiveStats = getBackupSessionActiveStats();
        log.info(
            "PERIODIC BACKUP SESSION STATS::filesTodo={}, bytesTodo={}, filesCompleted={}, bytesCompleted={}, bytesSent={}",
            currentStats.getNumRemainingFilesToBackup(),
            currentStats.getNumRemainingSourceBytes(),
            currentActiveStats.getSessionFilesCompleted(),
            currentActiveStats.getSessionSourceBytesCompleted(),
            currentActiveStats.getSessionActualBytesSent()
        );
    }

    /**
     * Logged from start(), so each announced run records the backlog and whether a scan is still
     * feeding it.
     */
    private void logBackupStartedStats() {
        SessionStats currentStats = getSessionStats();
        log.info(
            "BACKUP SESSION STARTED STATS::filesTodo={}, bytesTodo={}, isScanRunning={}",
            currentStats.getNumRemainingFilesToBackup(),
            currentStats.getNumRemainingSourceBytes(),
            runner.isScanRunning()
        );
    }

    public BackupSessionActiveStats getBackupSessionActiveStats() {
        return activeStats;
    }

    public DataSyncUid getDataSyncUid() {
        return dataSyncUid;
    }

    public RootPaths getRootPaths() {
        return backupSessionControllerService.getRootPaths();
    }

    /**
     * The new uid is stored first and only assigned in memory if the write succeeds, so a failed
     * write keeps the old uid both in memory and in storage.
     */
    public boolean resetDataSyncUid() {
        final DataSyncUid nextUid = DataSyncUid.generateNew();
        if (!localStorageService.backupSessionDataPutDataSyncUid(getId(), nextUid)) {
            return false;
        }
        log.debug("Updating dataSyncUid from {} to {}", dataSyncUid, nextUid);
        this.dataSyncUid = nextUid;

        return true;
    }

    /**
     * Called from the constructor; the window is fetched again only when this is called, and
     * shouldRun uses the last fetched value.
     */
    void updateRunWindow() {
        this.runWindow = backupSessionControllerService.getBackupRunWindow(getId().getPlanUid());
    }

    public RunWindow getRunWindow() {
        return runWindow;
    }

    @Override
    final Runnable getSessionRunnable() {
        return this::runBackup;
    }

    /**
     * Handed to the runner so it can poll for a stop between units of work; it reuses shouldRun,
     * so pause, battery, blacklist, license and run-window changes can end a run already in
     * progress.
     */
    private final BackupSessionControl control = new BackupSessionControl() {

        @Override
        public void check() throws ControlException {
            RunnerResult.StopReason stopReason = checkStopReason();
            if (stopReason != null) {
                // The exception message carries the stop reason and session id for the runner's
                // logs.
                throw new ControlException("V3 Engine Stopped - " + stopReason + " " + BackupSession.this.id);
            }
        }

        @Override
        public RunnerResult.StopReason checkStopReason() {
            return BackupSession.this.shouldRun();
        }

    };

    /**
     * Executes one run: it either performs backup operations or records why it could not, then
     * completes the run; a failure in the completion step forces IDLE and tries to schedule the
     * next interval.
     */
    @VisibleForTesting
    protected void runBackup() {
        final RunnerResult.Builder resultBuilder = new RunnerResult.Builder();
        final Stopwatch stopwatch = new Stopwatch();
        Optional<AsyncTaskStatus> taskStatus = Optional.empty();

        try {
            // A null reason means every gate in shouldRun passed.
            RunnerResult.StopReason stopReason = shouldRun();
            if (stopReason == null) {
                setState(State.ACTIVE);
                // Clearing the request flag when the run starts means a request made during the
                // run sets it again, rather than being consumed by this one.
                state.backupRequested = false;
                scheduleStatJobs();

                // grab the taskStatus while locked
                synchronized (state) {
                    taskStatus = state.taskStatus;
                    state.taskStatus = Optional.empty();
                }

                runner.performBackupOperations(this, resultBuilder, control);
                // A pause that arrives during the runner's work is recorded as PAUSED even if the
                // runner returned normally.
                if (isPaused()) {
                    resultBuilder.stopReason(RunnerResult.StopReason.PAUSED);
                }
            } else {
                resultBuilder.stopReason(stopReason);
            }
        } catch (Throwable t) {
            log.warn("Backup runnable failed", t);
        } finally {
            // complete the task
            taskStatus.ifPresent(AsyncTaskStatus::finishTask);
        }

        try {
            RunnerResult result = resultBuilder.build();
            // complete both records the outcome and reschedules; if it throws, the catch below
            // repeats the reschedule itself.
            complete(result);
            logResult(result, stopwatch.getElapsed());
        } catch (Exception ex) {
            log.warn("Backup completion failed, force scheduling next backup", ex);
            setState(State.IDLE);
            try {
                scheduleNextProcessingInterval();
            } catch (Exception e) {
                log.error("Unable to recover from failed backup!", e);
            }
        }
    }

    /**
     * Announces the run to the storage node; the local started event is posted only when that
     * message was sent, while the backlog is logged either way.
     */
    boolean start() {
        boolean sendSuccess = backupSessionControllerService.sendBackupStarted(getId());
        if (sendSuccess) {
            BackupV3StartedEvent event = new BackupV3StartedEvent(id.getPlanUid(), id.getDestinationGuid());
            engineEventBus.yoloPost(event);
        } else {
            log.info("Unable to send backup started message to storage node for backupSessionId={}", id);
        }

        logBackupStartedStats();
        return sendSuccess;
    }

    /**
     * Finishes a run: records timestamps according to the outcome, always schedules the next
     * interval, sends the stopped message only if the run had become active, logs totals, and
     * finally releases anyone blocked in stopRunner.
     */
    synchronized void complete(RunnerResult result) {
        long now = Time.getNowInMillis();

        try {
            // did we execute 'start' and therefore complete, or not
            boolean wasActive = isActive();

            // grab final active stats
            BackupSessionActiveStats currentActiveStats = getBackupSessionActiveStats();

            // Failed runs fall back to IDLE and update only the last-backup time, leaving the
            // last-completed time as it was.
            if (result.isFailed()) {
                setState(State.IDLE);
                recordBackupStats(now);
            } else if (result.isCompleted()) {
                // A completed run sets both timestamps and zeroes any leftover remaining counts.
                recordCompletedBackupStats(now);
            } else {
                // this is a pause, don't change state, just stats
                recordBackupStats(now);
            }

            // Always schedule the next job no matter what
            scheduleNextProcessingInterval();

            // send backup stopped peer message iff we actually did execute 'start'
            if (wasActive) {
                // The runner result is translated into the stop code the storage node expects.
                BackupStopCode stopReasonCode = V3ToV1StatsUtil.getStopReason(result);
                boolean sendSuccess;

                sendSuccess = backupSessionControllerService.sendBackupStopped(
                    getId(),
                    stopReasonCode,
                    stats.getLastBackupTimestamp(),
                    stats.getLastCompletedBackupTimestamp()
                );

                if (!sendSuccess) {
                    log.info("Unable to send backup stopped message to storage node for backupSessionId={}", id);
                }
                engineEventBus
                    .yoloPost(new BackupV3StoppedEvent(getId().getPlanUid(), getId().getDestinationGuid(), result));

            }

            log.info(
                "BACKUP SESSION STOPPED STATS::filesCompleted={}, bytesCompleted={}, bytesSent={}, result={}, durationInMs={}",
                currentActiveStats.getSessionFilesCompleted(),
                currentActiveStats.getSessionSourceBytesCompleted(),
                currentActiveStats.getSessionActualBytesSent(),
                result.getStopReason(),
                currentActiveStats.getSessionStopwatch().getElapsed()
            );
        } finally {
            // Requires that the session is no longer ACTIVE at this point; if it still is,
            // checkState throws IllegalStateException, which runBackup catches and handles by
            // forcing IDLE.
            Preconditions.checkState(!isActive());
            cancelScheduledStatJobs();
            // signal the end of this process
            synchronized (runnerFinishedMonitor) {
                runnerFinishedMonitor.notifyAll();
            }

        }
    }

    /**
     * Persists the whole stats object along with the new last-backup time, so any pending count
     * changes are written as well.
     */
    private void recordBackupStats(long timestamp) {
        stats.setLastBackupTimestamp(timestamp);
        localStorageService.backupSessionDataPutBackupSessionStats(stats);
    }

    /**
     * Runs under the stats lock so concurrent enqueue calls cannot change counts between setting
     * the timestamps, zeroing the counts and persisting them.
     */
    private void recordCompletedBackupStats(long timestamp) {

        synchronized (stats) {
            stats.setLastCompletedBackupTimestamp(timestamp);
            stats.setLastBackupTimestamp(timestamp);

            // safety - there are no files left when we are finishing session
            if (stats.getNumRemainingFilesToBackup() != 0 || stats.getNumRemainingSourceBytes() != 0) {
                log.warn(
                    "BackupSession stats (remaining files & bytes) are unexpectedly not zero, resetting them.  Previous values: {}",
                    stats
                );
                stats.setNumRemainingFilesToBackup(0);
                stats.setNumRemainingSourceBytes(0L);
            }
            if (!localStorageService.backupSessionDataPutBackupSessionStats(stats)) {
                log.warn("Unable to persist BackupSessionStats");
            }
        }
    }

    /**
     * Builds the duration and rate text only when info logging is on; completed and paused runs
     * log that text, while failures log the raw result at warn.
     */
    private void logResult(RunnerResult result, long durationMs) {
        String resultMsg = null;
        if (log.isInfoEnabled()) {
            long bytesPerSec = (long) MathUtils.getRate(result.getNumBytesCompleted(), durationMs);
            String elapsed = Formatter.getDurationString(durationMs);
            String rate = Formatter.getFileSizeStringAsBits(bytesPerSec);
            resultMsg = String.format("duration=%s, rate=%s/sec %s", elapsed, rate, result);
        }
        if (result.isCompleted()) {
            log.info("Backup completed: {}", resultMsg);
        } else if (result.isPaused()) {
            log.info("Backup paused: {}", resultMsg);
        } else {
            log.warn("Backup failed: {}", result);
        }

        // File errors are reported separately because a completed run can still contain them.
        final long numFileErrors = result.getNumFileErrors();
        if (numFileErrors > 0) {
            log.warn("{} file errors", numFileErrors);
        }

        log.debug("{}", getSessionStats());
    }

    /**
     * Returns null when a run may proceed, or the first reason it may not, checked in a fixed
     * order.
     */
    @VisibleForTesting
    RunnerResult.StopReason shouldRun() {
        // An interrupted thread fails the run so it ends promptly instead of starting or
        // continuing work.
        if (Thread.currentThread().isInterrupted()) {
            log.info("Backup thread has been interrupted.");
            return RunnerResult.StopReason.FAILED;
        }

        // isReady is false whenever the battery blocks, so this test fails only for the other
        // readiness reasons and leaves battery blocking to return its own BATTERY_BLOCKED below.
        if (!isReady() && !isBatteryBlocked()) {
            return RunnerResult.StopReason.FAILED;
        }

        // Checked before the battery, so a paused session reports PAUSED even when the battery
        // would also block it.
        if (isPaused()) {
            log.info("Backup has been paused.");
            return RunnerResult.StopReason.PAUSED;
        }

        if (isBatteryBlocked()) {
            log.info("Battery blocking backup.");
            return RunnerResult.StopReason.BATTERY_BLOCKED;
        }

        if (isNetworkBlacklisted()) {
            log.info("Network blacklisted");
            return RunnerResult.StopReason.FAILED;
        }

        if (!isBackupLicenseValid()) {
            log.info("Backup license invalid");
            return RunnerResult.StopReason.FAILED;
        }

        try {
            // An unparsable window does not block the backup; the run continues as if inside the
            // window.
            if (runWindow.within()) {
                return null;
            } else {
                log.info("Backup outside run window.");
                return RunnerResult.StopReason.FAILED;
            }
        } catch (ParseException e) {
            log.info("Failed to parse run window. continuing.");
            return null;
        }
    }

    /**
     * Returns 0 when nothing is scheduled; otherwise the current time plus the remaining delay,
     * for example now 1000 and delay 4000 give 5000, and an overdue job's negative delay gives a
     * time before now.
     */
    synchronized long getScheduledExecutionTimestamp() {
        if (scheduledJob == null) {
            return 0L;
        } else {
            long now = Time.getNowInMillis();
            long delay = scheduledJob.getDelay(TimeUnit.MILLISECONDS);
            return now + delay;
        }
    }

    /**
     * Starts the stat jobs for an active run; any still-live jobs are cancelled first so a second
     * start does not leave two copies running.
     */
    @VisibleForTesting
    protected void scheduleStatJobs() {
        if (cancelScheduledStatJobs()) {
            log.warn("Stat job is already scheduled for {}. rescheduling", id);
        }

        scheduledDestinationStatJob = backupSessionControllerService.scheduleDestinationStatJob(
            id,
            Config.DESTINATION_FREQUENCY.getMillis()
        );

        // When the destination is the authority, the destination job already serves both, so no
        // authority job is added and the field keeps its previous value.
        if (!this.backupSessionControllerService.destinationEqualsAuthority(id)) {
            scheduledAuthorityStatJob = backupSessionControllerService.scheduleAuthorityStatJob(
                id,
                Config.AUTHORITY_FREQUENCY.getMillis()
            );
        }

        scheduledPeriodicBackupStatJob = backupSessionControllerService.schedulePeriodicBackupStatJob(
            this,
            Config.LOG_FREQUENCY.getMillis()
        );
    }

    /**
     * Cancels each live job with interruption and reports whether any was still running; jobs that
     * are absent, null or already cancelled are skipped.
     */
    @VisibleForTesting
    protected boolean cancelScheduledStatJobs() {
        boolean canceled = false;

        if (scheduledDestinationStatJob.isPresent() && !scheduledDestinationStatJob.get().isCancelled()) {
            scheduledDestinationStatJob.get().cancel(true);
            canceled = true;
        }

        if (scheduledAuthorityStatJob.isPresent() && !scheduledAuthorityStatJob.get().isCancelled()) {
            scheduledAuthorityStatJob.get().cancel(true);
            canceled = true;
        }

        if (scheduledPeriodicBackupStatJob != null && !scheduledPeriodicBackupStatJob.isCancelled()) {
            scheduledPeriodicBackupStatJob.cancel(true);
            canceled = true;
        }

        return canceled;
    }

    /**
     * Pausing only stores a future resume time; shouldRun and the control object see the pause,
     * and a run in progress stops at its next control check.
     */
    synchronized void pause(Duration duration) {
        Objects.requireNonNull(duration);
        log.info("PAUSE");
        // Example: a 10-minute pause starting at time T sets the resume time to T plus 600000
        // milliseconds.
        setResumeTimestamp(Time.getNowInMillis() + duration.toMillis());
    }

    /**
     * pause and wait for the session to become inactive
     * 
     * @return true if the BackupSession is paused and inactive
     */
    @Deprecated
    boolean pauseAndWait(Duration duration) {
        // Polls isActive once a second until the session goes inactive or the wait bound is
        // reached, and returns whether it ended inactive.
        Objects.requireNonNull(duration);
        pause(duration);
        long waitTimeMillis = Config.PAUSE_WAIT_DURATION.getValue(TimeUnit.MILLISECONDS);
        long waitTimeSec = Config.PAUSE_WAIT_DURATION.getValue(TimeUnit.SECONDS);
        Stopwatch stopwatch = new Stopwatch();
        while (stopwatch.getElapsed() < waitTimeMillis && isActive()) {
            try {
                TimeUnit.SECONDS.sleep(1);
                log.debug(
                    "Waiting {}s for backup to complete and re-schedule, already waited {}s",
                    waitTimeSec,
                    stopwatch.getElapsedInSeconds()
                );
            } catch (InterruptedException e) {
                // An interrupt only ends the current sleep; the loop continues until its own time
                // or state condition stops it.
                log.info("Thread interrupted while waiting for BackupSession to pause.");
            }
        }

        boolean isInactive = !isActive();
        log.debug("Finished waiting for backup to complete and re-schedule, isInactive={}", isInactive);
        return isInactive;
    }

    /**
     * Checks whether the remote peer is blacklisted and updates the session status accordingly.
     *
     * @return - true if network is blacklisted.
     */
    private synchronized boolean checkNetworkBlacklisted() {
        // The status flag changes only when it disagrees with the controller's answer, so repeated
        // calls add or remove NETWORK_BLACKLISTED at most once per change.
        boolean blacklisted = backupSessionControllerService.isRemotePeerBlacklisted(getId());
        if (!blacklisted && isNetworkBlacklisted()) {
            removeStatus(Status.NETWORK_BLACKLISTED);
        } else if (blacklisted && !isNetworkBlacklisted()) {
            addStatus(Status.NETWORK_BLACKLISTED);
        }
        return blacklisted;
    }

    /**
     * Asks the runner to cancel this session's work and, if something was cancelled, waits for
     * complete() to signal, up to STOP_TIMEOUT.
     */
    @Override
    void stopRunner() {
        // Cancelling while holding the monitor means complete's notifyAll cannot fire before this
        // thread starts waiting; wait releases the monitor so complete can enter and signal.
        synchronized (runnerFinishedMonitor) {
            boolean anythingStopped = runner.cancelBackup(getId());
            if (anythingStopped) {
                // wait for complete() to signal that the runner finished, bounded by the stop timeout
                try {
                    runnerFinishedMonitor.wait(Config.STOP_TIMEOUT.getMillis());
                } catch (InterruptedException e) {
                    log.warn(e);
                }
            } else {
                log.debug("stopRunner found nothing to cancel");
            }
        }
    }

    /**
     * Checks preconditions in order and logs the first one that fails; a session that is stopping,
     * out of space or battery-blocked is never ready.
     */
    @Override
    public synchronized boolean isReady() {
        if (!backupSessionControllerService.isV3Enabled()) {
            log.info("V3 is not enabled.");
            return false;
        }
        if (!isDestinationReady()) {
            log.info("Remote storage is not ready.");
            return false;
        }
        if (isDestinationOutOfSpace()) {
            log.info("Destination is out of space.");
            return false;
        }
        if (isStopping()) {
            log.info("BackupSession is stopping.");
            return false;
        }
        if (isBatteryBlocked()) {
            log.info("Insufficient battery power.");
            return false;
        }
        return true;
    }

    /**
     * Used after every run to pick the next time from the schedule helper and controller; when
     * scheduling is not allowed the session drops to IDLE and nothing is scheduled.
     */
    @Override
    public synchronized void scheduleNextProcessingInterval() {
        if (!shouldSchedule()) {
            if (!isIdle()) {
                setState(State.IDLE);
            }
            return;
        }

        long nextBackupTs = scheduleUtil.getNextScheduledTimestamp(this, backupSessionControllerService);
        schedule(nextBackupTs);
    }

    @Override
    public BackupSessionId getId() {
        return id;
    }

    /**
     * The license is treated as valid unless the NOT_LICENSED flag is set.
     */
    private synchronized boolean isBackupLicenseValid() {
        return !state.currentStatus.contains(Status.NOT_LICENSED);
    }

    /**
     * Refreshes the license flag from the controller before reading it, so shouldSchedule always
     * sees the controller's current answer.
     */
    private synchronized boolean checkBackupLicense() {
        updateLicenseValidity(backupSessionControllerService.isBackupLicenseValid());
        return isBackupLicenseValid();
    }

    /**
     * Adds or removes NOT_LICENSED only when the new validity differs from the current flag.
     */
    public synchronized void updateLicenseValidity(boolean isValid) {
        boolean isBackupLicenseValid = isBackupLicenseValid();
        if (!isValid && isBackupLicenseValid) {
            addStatus(Status.NOT_LICENSED);
        } else if (isValid && !isBackupLicenseValid) {
            removeStatus(Status.NOT_LICENSED);
        }
    }

    public synchronized boolean isBackupRequested() {
        return state.backupRequested;
    }

    @Override
    public String toString() {
        // Calls the synchronized getScheduledExecutionTimestamp, so building this string takes the
        // session lock.
        return "BackupSession [id=" + id + ", state=" + state + ", scheduledTime=" + getScheduledExecutionTimestamp()
            + ", stats=" + stats + ", activeStats=" + activeStats + "]";
    }

    /**
     * Reports work when the combined size of both queues is above zero; errors and missing results
     * also report work, so a backlog is never dropped.
     */
    public boolean hasWorkTodo() {
        final LocalStorageResult<Long> queueSize = localStorageService.fileActivityQueueGetCombinedQueueSize(getId());
        if (queueSize.isError()) {
            log.warn("Unable to acquire the total number of entries in current and future queues, errcode={}", queueSize.getErrorCode());
            return true; // indicate work to do rather than drop data, continue on bravely!
        }
        if (!queueSize.isPresent()) {
            log.warn("Unable to acquire the total number of entries in current and future queues");
            return true; // indicate work to do rather than drop data, continue on bravely!
        }
        return queueSize.get() > 0L;
    }

    /**
     * A read error is logged and then treated like an absent entry, because the result is judged
     * only by isPresent.
     */
    private boolean isInCurrentQueue(final FileActivityEvent event) {
        final LocalStorageResult<FileActivityEvent> currentQueueEvent
            = localStorageService.fileActivityQueueFindEventInCurrentQueue(getId(), event.getFilePath());
        if (currentQueueEvent.isError()) {
            log.warn("Unable to read from current queue for file={} errcode={}", event.getFilePath(), currentQueueEvent.getErrorCode());
        }
        return currentQueueEvent.isPresent();
    }

    /**
     * Same lookup as isInCurrentQueue against the future queue; a read error also counts as not
     * queued.
     */
    private boolean isInFutureQueue(final FileActivityEvent event) {
        final LocalStorageResult<FileActivityEvent> futureQueueEvent = localStorageService.fileActivityQueueFindEventInFutureQueue(getId(), event.getFilePath());
        if (futureQueueEvent.isError()) {
            log.warn("Unable to read from future queue for file={} errcode={}", event.getFilePath(), futureQueueEvent.getErrorCode());
        }
        return futureQueueEvent.isPresent();
    }

    /**
     * Builds a session with default schedule helper, executor, stats, state and status, leaving
     * those choices to the constructors.
     */
    public static BackupSession of(
        BackupSessionId id,
        BackupSessionControllerService backupSessionControllerService,
        ILocalStorageService localStorageService,
        BackupRunner runner,
        AgentEventBus<IV3EngineEvent> engineEventBus
    ) {
        return new BackupSession(
            id,
            backupSessionControllerService,
            localStorageService,
            runner,
            engineEventBus,
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty()
        );
    }

    /*
    This creates an BackupSession that uses the passed in executor service.
     */
    public static BackupSession withExecutorService(
        BackupSessionId id,
        BackupSessionControllerService backupSessionControllerService,
        ILocalStorageService localStorageService,
        BackupRunner runner,
        AgentEventBus<IV3EngineEvent> engineEventBus,
        ScheduledExecutorService exec
    ) {
        // Only the executor is supplied; stats, state and status still come from the base class
        // defaults.
        return new BackupSession(
            id,
            backupSessionControllerService,
            localStorageService,
            runner,
            engineEventBus,
            Optional.empty(),
            Optional.of(exec),
            Optional.empty(),
            Optional.empty(),
            Optional.empty()
        );
    }

    /**
     * Filters out file types that are not handled for backup.
     */
    @Deprecated
    private static boolean isUnsupportedForBackup_TMP__PL88086(final FileActivityEvent fileActivityEvent) {
        // only plain files, directories, NDS data, resource forks and symlinks are handled
        switch (fileActivityEvent.getFileType()) {
            case FILE:
            case DIR:
            case WIN_NDS:
            case MAC_RSRC:
            case SYMLINK:
                return false;
            default:
                return true;
        }
    }

}
