/*
 * Keeps one backup session per backup plan and destination pair, and turns engine and system
 * events into status changes or scheduling requests on those sessions. startUp waits for the plan
 * network, local storage and session state services, then registers on both event buses. It then
 * reconciles sessions against the current plans, sends usage stats and listens for address
 * changes, in that order. Sessions live in BackupSessionStateService and each one is built with a
 * reference back to this service. One shared scheduled executor runs the recurring stat jobs,
 * which send usage messages to a destination peer or to the authority peer. shutDown stops that
 * executor before unregistering from the buses and the network watcher.
 */
package com.renrilin.engine.v3.datasession;

import com.ixlatra.service.ServiceTimeoutConfig;
import com.ixlatra.service.event.IServiceEvent;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.engine.diag.JsonUtil;
import com.renrilin.engine.diag.asynctask.AsyncTaskStatus;
import com.renrilin.engine.v3.BackupClientV3MessageFactory;
import com.renrilin.engine.v3.IBackupLayerAdapter;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datapipe.BackupDataPipe;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.datasession.backup.validation.BackupSessionPostValidationService;
import com.renrilin.engine.v3.datasession.backup.validation.BackupSessionPreValidationService;
import com.renrilin.engine.v3.event.internal.BackupIntervalChangedEvent;
import com.renrilin.engine.v3.event.internal.BackupLicenseV3ChangedEvent;
import com.renrilin.engine.v3.event.internal.BackupPlanScanV3StoppedEvent;
import com.renrilin.engine.v3.event.internal.BackupRunWindowChangedEvent;
import com.renrilin.engine.v3.event.internal.BackupSessionsV3AddedEvent;
import com.renrilin.engine.v3.event.internal.BackupSessionsV3RemovedEvent;
import com.renrilin.engine.v3.event.internal.BackupV3ArchiveSizeUpdateEvent;
import com.renrilin.engine.v3.event.internal.BackupV3NotReadyEvent;
import com.renrilin.engine.v3.event.internal.BackupV3ReadyEvent;
import com.renrilin.engine.v3.event.internal.BackupV3StartedEvent;
import com.renrilin.engine.v3.event.internal.BackupV3StoppedEvent;
import com.renrilin.engine.v3.event.internal.BatteryBlockV3ChangedEvent;
import com.renrilin.engine.v3.event.internal.FileActivityExclusionsTaggingFinishedEvent;
import com.renrilin.engine.v3.event.internal.FileActivityExclusionsTaggingStartedEvent;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.event.internal.RootPathsUpdateEvent;
import com.renrilin.engine.v3.event.internal.ScanV3StartedEvent;
import com.renrilin.engine.v3.event.internal.SessionBlocklistStatusUpdatedEvent;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.engine.v3.settings.V3EngineSetting;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.protos.shared.v3.BackupMessages;
import com.renrilin.protos.shared.v3.BackupStructure;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.backup.pause.IPauseBackupService;
import com.renrilin.service.peer.PeerService;
import com.renrilin.service.plan.PlanNetworkUpdatedEvent;
import com.renrilin.service.plan.PlanType;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Runs as a Guava idle service, so startUp and shutDown each run once as the service starts and
 * stops. As a network interface handler it receives changedAddresses calls, and as a diag
 * responder it supplies getDiagnostics.
 */
@AuthScope
@AssociatedFeatureToggle(value = FeatureToggle.V3_PUSH_ENGINE)
public class BackupSessionControllerService extends AbstractIdleService
    implements IAuthorizedService, NetworkInterfaceWatcher.INetworkInterfaceHandler, IEngineDiagResponder
{
    private static final Logger log = LoggerFactory.getLogger(BackupSessionControllerService.class, "V3E::");

    private final V3EngineSettingsService settingsService;
    private final BackupSessionStateService backupSessionStateService;
    private final BackupSessionPreValidationService preValidationService;
    private final BackupSessionPostValidationService postValidationService;
    private final DataPipeService dataPipeService;
    private final ILocalStorageService localStorageService;
    private final IPlanNetworkService planNetworkService;
    private final PeerService peerService;

    private final AgentEventBus<IServiceEvent> systemEventBus;
    private final AgentEventBus<IV3EngineEvent> engineEventBus;

    /**
     * Shared by destination stat jobs, authority stat jobs and periodic session logging. With the
     * default pool size of one, these jobs run one at a time and a slow send delays the others.
     * Its size comes from Config, and shutDown stops it.
     */
    private final ScheduledExecutorService statScheduler;

    /**
     * Cached copy of the V3 enabled setting. The constructor seeds it, and afterwards only
     * onSettingsChanged changes it, through getAndSet.
     */
    private final AtomicBoolean v3Enabled;

    private final IBackupLayerAdapter backupLayer;

    private final IPauseBackupService pauseBackupService;

    /**
     * The same instance is returned by getRootPaths and refilled by onRootPathsUpdateEvent, so
     * holders of it see volume updates.
     */
    private final RootPaths rootPaths;

    /**
     * Pool size holder. The injected constructor reads THREAD_POOL_SIZE once when it builds the
     * executor, which is why a change only takes effect after a restart.
     */
    @PropertyContainer
    private static class Config
    {
        @Property (name = "c42.backupSessionControllerService.statScheduler.threadPoolSize", defaultValue = "1", requiresRestart = true)
        @PropertyDescription ("Number of threads available for sending stats to the server.")
        static final IntProperty THREAD_POOL_SIZE = IntProperty.create();
    }

    /**
     * Injection entry point. It builds daemon threads named send-stats-0, send-stats-1 and so on,
     * so stat threads never keep the JVM alive. It also uses the global RootPaths, then hands
     * everything to the full constructor.
     */
    @Inject
    BackupSessionControllerService(
        final BackupSessionStateService backupSessionStateService,
        final DataPipeService dataPipeService,
        final ILocalStorageService localStorageService,
        final V3EngineSettingsService settingsService,
        final IPlanNetworkService planNetworkManager,
        final PeerService peerService,
        final EventBus systemEventBus,
        final BackupSessionPreValidationService preValidationService,
        final BackupSessionPostValidationService postValidationService,
        final @Named ("v3Engine") EventBus engineEventBus,
        final IBackupLayerAdapter backupLayer,
        final IPauseBackupService pauseBackupService)
    {
        this(backupSessionStateService,
             dataPipeService,
             localStorageService,
             settingsService,
             planNetworkManager,
             peerService,
             systemEventBus,
             preValidationService,
             postValidationService,
             engineEventBus,
             Executors.newScheduledThreadPool(Config.THREAD_POOL_SIZE.getValue(),
                                              new ThreadFactoryBuilder()
                                                  .setNameFormat("send-stats-%d")
                                                  .setDaemon(true)
                                                  .build()),
             backupLayer,
             pauseBackupService,
             RootPaths.getRootPaths()
        );
    }

    /**
     * Full constructor that takes the executor and RootPaths from the caller, which lets tests
     * supply their own. Its only outside read is the V3 enabled setting.
     */
    protected BackupSessionControllerService(
        final BackupSessionStateService backupSessionStateService,
        final DataPipeService dataPipeService,
        final ILocalStorageService localStorageService,
        final V3EngineSettingsService settingsService,
        final IPlanNetworkService planNetworkManager,
        final PeerService peerService,
        final EventBus systemEventBus,
        final BackupSessionPreValidationService preValidationService,
        final BackupSessionPostValidationService postValidationService,
        final EventBus engineEventBus,
        final ScheduledExecutorService statScheduler,
        final IBackupLayerAdapter backupLayer,
        final IPauseBackupService pauseBackupService,
        final RootPaths rootPaths)
    {
        log.debug("Constructed");

        this.settingsService = settingsService;
        this.backupSessionStateService = backupSessionStateService;
        this.dataPipeService = dataPipeService;
        this.localStorageService = localStorageService;
        this.planNetworkService = planNetworkManager;
        this.peerService = peerService;

        // The raw Guava buses are wrapped, and this object registers itself on both only in
        // startUp, so no handler fires before then.
        this.systemEventBus = new AgentEventBus<>(systemEventBus);
        this.engineEventBus = new AgentEventBus<>(engineEventBus);

        this.preValidationService = preValidationService;
        this.postValidationService = postValidationService;
        this.statScheduler = statScheduler;

        this.backupLayer = backupLayer;
        this.pauseBackupService = pauseBackupService;

        this.rootPaths = rootPaths;

        // Initial snapshot only; later changes to the setting arrive through onSettingsChanged.
        this.v3Enabled = new AtomicBoolean(this.settingsService.isV3Enabled());
    }

    /**
     * The order matters. Sessions cannot be loaded until plan data and local storage are running,
     * and the network handler is added last, so changedAddresses never runs before sessions exist.
     */
    @Override
    public void startUp() throws TimeoutException
    {
        log.debug("STARTING");

        final Stopwatch sw = Stopwatch.createStarted();

        // The same timeout applies to each wait on its own, so the worst case is about three times
        // the configured value. A timeout throws TimeoutException out of startUp and fails the
        // service start.
        final long authorizedWaitMs = ServiceTimeoutConfig.Config.AUTHORIZED_WAIT_FOR_SERVICES.getMillis();
        log.debug("Waiting {}ms for authorized services", authorizedWaitMs);
        planNetworkService.awaitRunning(authorizedWaitMs, TimeUnit.MILLISECONDS);
        localStorageService.awaitRunning(authorizedWaitMs, TimeUnit.MILLISECONDS);
        backupSessionStateService.awaitRunning(authorizedWaitMs, TimeUnit.MILLISECONDS);

        // Records the service dependencies before any event handler is registered.
        localStorageService.addDependentService(this);
        dataPipeService.addDependentService(backupSessionStateService);
        systemEventBus.register(this);
        engineEventBus.register(this);

        // notify is false, so sessions found at startup are loaded without posting added or
        // removed events.
        updateBackupSessions(false);

        // Pushes current usage stats for every plan and destination pair, and to the authority,
        // once sessions are loaded.
        sendStatsToAllDestinationsAndAuthority();

        NetworkInterfaceWatcher.getInstance().addHandler(this);

        log.info("STARTED {} in {}", this.getClass().getSimpleName(), sw);
    }

    @Override
    public void shutDown()
    {
        log.debug("STOPPING");

        final Stopwatch sw = Stopwatch.createStarted();

        // shutdownNow interrupts running jobs. SendStatsToPeerJob checks the interrupt flag before
        // building a message, so a job that has not started its work skips sending.
        statScheduler.shutdownNow(); // don't bother turning down stats since we're about to get down
        try
        {
            // Waits at most 10 seconds. A timeout or an interruption is only logged, and shutdown
            // continues with unregistering.
            boolean success = statScheduler.awaitTermination(10L, TimeUnit.SECONDS);
            if (!success)
            {
                log.warn("StatScheduler waiting for executor to shutdown took too long. " +
                         "BackupSessionControllerService={}, ScheduledExecutorService={}",
                         this, statScheduler);
            }
        }
        catch (InterruptedException e)
        {
            log.warn("StatScheduler failed when waiting for executor to shutdown took too long. " +
                     "BackupSessionControllerService={}, ScheduledExecutorService={}",
                     this, statScheduler);
        }
        // Unregistered only after the executor has been stopped, so event handlers can still run
        // while the wait is in progress.
        systemEventBus.unregister(this);
        engineEventBus.unregister(this);

        NetworkInterfaceWatcher.getInstance().removeHandler(this);

        log.info("STOPPED {} in {}", this.getClass().getSimpleName(), sw);
    }

    boolean isV3Enabled()
    {
        // Reads the cached flag rather than the settings service.
        return v3Enabled.get();
    }

    /**
     * Requests a backup for the provided plan at the next processing interval
     */
    public void scheduleAll(final PlanUid planUid)
    {
        // Defers to schedule for each session of the plan, so each one waits for its next
        // processing interval instead of starting at once.
        log.debug("Scheduling backup for all BackupSessions for planUid={}", planUid);

        final Set<BackupSessionId> backupSessionIds = backupSessionStateService.getBackupSessionIds(planUid);
        for (final BackupSessionId backupSessionId: backupSessionIds)
        {
            schedule(backupSessionId);
        }
    }

    /**
     * Requests a backup for the provided plan immediately
     */
    public void scheduleAllNow(final PlanUid planUid, final Optional<AsyncTaskStatus> taskStatus)
    {
        // Each session goes through scheduleNow. Failures are caught there, so one bad session
        // does not stop the rest of the loop.
        log.debug("Scheduling backup for all BackupSessions for planUid={}", planUid);

        final Set<BackupSessionId> backupSessionIds = backupSessionStateService.getBackupSessionIds(planUid);
        for (final BackupSessionId backupSessionId : backupSessionIds)
        {
            scheduleNow(backupSessionId, taskStatus);
        }
    }

    /**
     * Requests a backup immediately for the backup session matching the provided id
     */
    public void scheduleNow(final BackupSessionId backupSessionId, final Optional<AsyncTaskStatus> taskStatus)
    {
        // When no session is found, this returns before touching taskStatus, so the task count is
        // neither raised nor finished.
        final Optional<BackupSession> backupSessionRef =
            backupSessionStateService.getBackupSession(backupSessionId);

        if (backupSessionRef.isEmpty())
        {
            log.info("No BackupSession found for {}", backupSessionId);
            return;
        }

        final BackupSession backupSession = backupSessionRef.get();
        try
        {
            log.info("Scheduling backup now: {}", backupSessionId);
            // The count is raised before startNow and finishTask runs in finally, so every call
            // that reaches this point balances its own count. Exceptions from startNow are logged
            // and not rethrown.
            taskStatus.ifPresent(AsyncTaskStatus::incrementTaskCount);
            backupSession.startNow(taskStatus);
        }
        catch (Exception e)
        {
            log.error("Failed to schedule backupSession {}", backupSessionId, e);
        }
        finally
        {
            taskStatus.ifPresent(AsyncTaskStatus::finishTask);
        }
    }

    /**
     * Requests a backup for the provided plan at the next processing interval for the backup session matching the provided id
     */
    public void schedule(final BackupSessionId backupSessionId)
    {
        // A missing session is logged as a warning and nothing else happens.
        final Optional<BackupSession> backupSessionRef =
                backupSessionStateService.getBackupSession(backupSessionId);

        if (backupSessionRef.isEmpty())
        {
            log.warn("No BackupSession found for {}", backupSessionId);
            return;
        }

        final BackupSession backupSession = backupSessionRef.get();
        // Unlike scheduleNow, this only asks the session to run at its next processing interval.
        backupSession.scheduleNextProcessingInterval();
    }

    //region Getters
    // ---------------------------------------------------------------------------------------------------------------

    protected RootPaths getRootPaths()
    {
        // Returns the shared instance, whose volumes onRootPathsUpdateEvent replaces.
        return rootPaths;
    }

    public boolean isBackupLicenseValid()
    {
        // Delegates to the backup layer on each call; nothing is cached here.
        return backupLayer.isBackupLicenseValid();
    }

    RunWindow getBackupRunWindow(final PlanUid planUid)
    {
        return settingsService.getBackupRunWindow(planUid);
    }

    public long getBackupInterval(final PlanUid planUid)
    {
        return settingsService.getBackupInterval(planUid);
    }

    public boolean isRemotePeerConnected(final BackupSessionId backupSessionId)
    {
        // False both when the plan network has no peer for this plan and destination pair and when
        // the peer exists but is not connected.
        final Optional<RemotePeer> remotePeer = planNetworkService.getRemotePeer(
            backupSessionId.getPlanUid(),
            backupSessionId.getDestinationGuid()
        );
        return remotePeer.isPresent() && remotePeer.get().isConnected();
    }

    // ---------------------------------------------------------------------------------------------------------------
    //endregion Getters

    /**
     * Pause all BackupSessions for the given plan
     *
     * @param planUid plan uid
     */
    @Deprecated
    public void pauseAll(final PlanUid planUid)
    {
        // Pauses each session of the plan through the single-session pause, using the pause
        // service's default duration.
        log.debug("Pausing all BackupSessions for planUid={}", planUid);

        final Set<BackupSessionId> backupSessionIds = backupSessionStateService.getBackupSessionIds(planUid);
        for (final BackupSessionId backupSessionId : backupSessionIds)
        {
            pause(backupSessionId);
        }
    }

    /**
     * Pause backup for the given backup session
     *
     * @param backupSessionId backup session id
     */
    @Deprecated
    public void pause(BackupSessionId backupSessionId)
    {
        // The default duration is looked up on each call, so changes in the pause service apply to
        // later pauses.
        final Duration defaultDuration = pauseBackupService.getDefaultDuration();
        pause(backupSessionId, defaultDuration);
    }

    /**
     * Pause backup for the given backup session
     *
     * @param backupSessionId backup session id
     */
    public void pause(BackupSessionId backupSessionId, Duration duration)
    {
        // When the session is missing, this only logs a warning; nothing is paused and no error
        // reaches the caller.
        final Optional<BackupSession> backupSession = backupSessionStateService.getBackupSession(backupSessionId);
        if (backupSession.isPresent())
        {
            log.debug("Pausing BackupSession for {}. duration={}", backupSessionId, duration);
            backupSession.get().pause(duration);
        }
        else
        {
            log.warn("Pause: No BackupSession found for {}", backupSessionId);
        }
    }

    /**
     * Pause backup for the given backup session. Will wait for the backup to become inactive
     *
     * @param backupSessionId backup session id
     */
    @Deprecated
    public boolean pauseAndWait(BackupSessionId backupSessionId)
    {
        // Returns false both when the session is missing and when the session's own wait reports
        // it did not become inactive, so callers cannot tell these cases apart.
        boolean isInactive;
        final Optional<BackupSession> backupSession = backupSessionStateService.getBackupSession(backupSessionId);
        if (backupSession.isPresent())
        {
            log.debug("Pausing BackupSession (and waiting for it to become inactive) for {}", backupSessionId);
            isInactive = backupSession.get().pauseAndWait(pauseBackupService.getDefaultDuration());
        }
        else
        {
            log.warn("Pause: No BackupSession found for {}", backupSessionId);
            isInactive = false;
        }

        return isInactive;
    }

    Optional<BackupSession> ensureLoaded(final BackupSessionId backupSessionId)
    {
        // Plan data is created before session data, and either failure returns empty without
        // building a session or runner.
        if (!localStorageService.planDataEnsureExists(backupSessionId.getPlanUid()))
        {
            log.warn("PlanData could not be created. {}", backupSessionId);
            return Optional.empty();
        }

        if (!localStorageService.backupSessionDataEnsureExists(backupSessionId))
        {
            log.warn("BackupSessionData could not be created. {}", backupSessionId);
            return Optional.empty();
        }

        // Each session gets its own BackupRunner built from the shared services.
        final BackupRunner runner =
            new BackupRunner(dataPipeService, localStorageService, settingsService, preValidationService, postValidationService);
        final BackupSession backupSession = BackupSession.of(backupSessionId, this, localStorageService, runner, engineEventBus);
        // The result of putIfAbsent is returned rather than the newly built object, so callers get
        // whatever instance the state service keeps for this id.
        return Optional.of(backupSessionStateService.putIfAbsent(backupSession));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // region Event handling
    // ---------------------------------------------------------------------------------------------------------------

    @Subscribe
    public void onPlanNetworksUpdated(final PlanNetworkUpdatedEvent event)
    {
        // Reconciles sessions with notify true, so plan or destination changes post added or
        // removed events on the engine bus.
        updateBackupSessions(true);
    }

    /**
     * Reconciles first so sessions for newly listed pairs exist before readiness is cleared. Then,
     * for each plan in the event, only sessions on that destination for that plan that are not
     * ready lose DESTINATION_NOT_READY. For example, with destination D, plans P1 and P2, and
     * sessions (P1, D) and (P3, D), only (P1, D) changes.
     */
    @Subscribe
    public void onBackupReadyEvent(final BackupV3ReadyEvent event)
    {
        log.debug("BackupReady at destination {}", event.getDestinationGuid());
        updateBackupSessions(true);

        for (final PlanUid planUid : event.getPlanUids())
        {
            for (final BackupSession session : backupSessionStateService.getBackupSessionsForDestination(event.getDestinationGuid()))
            {
                if (session.getId().getPlanUid().equals(planUid) && !session.isDestinationReady())
                {
                    session.removeStatus(AbstractDataSession.Status.DESTINATION_NOT_READY);
                }
            }
        }
    }

    /**
     * Mirror of the ready handler but without reconciling. The status is added only to sessions
     * that are currently ready, so repeated events do not add it again.
     */
    @Subscribe
    public void onBackupNotReadyEvent(final BackupV3NotReadyEvent event)
    {
        log.debug("BackupNotReady at destination {}", event.getDestinationGuid());

        for (final PlanUid planUid : event.getPlanUids())
        {
            for (final BackupSession session : backupSessionStateService.getBackupSessionsForDestination(event.getDestinationGuid()))
            {
                if (session.getId().getPlanUid().equals(planUid) && session.isDestinationReady())
                {
                    session.addStatus(AbstractDataSession.Status.DESTINATION_NOT_READY);
                }
            }
        }
    }

    public void setOutOfSpaceStats(final DestinationGuid destGuid, final OutOfSpaceStats outOfSpaceStats)
    {
        log.debug("Setting OutOfSpaceStats. destination={} stats={}", destGuid, outOfSpaceStats);
        // The stats are persisted before statuses change, and they are passed to storage as
        // received, including null.
        localStorageService.destinationDataPutOutOfSpaceStats(destGuid, outOfSpaceStats);

        final Set<BackupSession> backupSessions = backupSessionStateService.getBackupSessionsForDestination(destGuid);
        // Null stats or a null reason clears DESTINATION_OUT_OF_SPACE on every session of the
        // destination; any reason sets it on all of them.
        if (outOfSpaceStats == null || outOfSpaceStats.getReason() == null)
        {
            // no out of space reason, so clear the status
            backupSessions.forEach(s -> s.removeStatus(AbstractDataSession.Status.DESTINATION_OUT_OF_SPACE));
        }
        else
        {
            backupSessions.forEach(s -> s.addStatus(AbstractDataSession.Status.DESTINATION_OUT_OF_SPACE));
        }
    }

    @Subscribe
    public void onBackupIntervalChanged(final BackupIntervalChangedEvent event)
    {
        // Each changed plan's sessions are rescheduled at their next processing interval.
        log.debug("Backup Interval changed for plans {}", event.getChangedPlanUids());

        for (final PlanUid planUid : event.getChangedPlanUids())
        {
            scheduleAll(planUid);
        }
    }

    @Subscribe
    public void onFileActivityExclusionsProcessingStarted(final FileActivityExclusionsTaggingStartedEvent event)
    {
        // Ids without a loaded session are skipped. The pruning flag is set first, and a ready
        // session is started at once without a task status.
        log.debug("File activity exclusions processing started for {}", event.getBackupSessions());
        for (final BackupSessionId bsid : event.getBackupSessions())
        {
            final Optional<BackupSession> ref = backupSessionStateService.getBackupSession(bsid);
            if (ref.isPresent())
            {
                final BackupSession session = ref.get();
                session.setFileActivityExclusionsPruning(true);
                if (session.isReady())
                {
                    scheduleNow(bsid, Optional.empty());
                }
            }
        }
    }

    @Subscribe
    public void onFileActivityExclusionsProcessingFinished(final FileActivityExclusionsTaggingFinishedEvent event)
    {
        // Clears the pruning flag and pushes fresh stats for that session's destination and the
        // authority. Ids without a session are skipped.
        log.debug("File activity exclusions processing finished for {}", event.getBackupSessions());
        for (final BackupSessionId bsid : event.getBackupSessions())
        {
            final Optional<BackupSession> ref = backupSessionStateService.getBackupSession(bsid);
            if (ref.isPresent())
            {
                final BackupSession session = ref.get();
                session.setFileActivityExclusionsPruning(false);
                sendStatsToDestinationAndAuthority(bsid.getPlanUid(), bsid.getDestinationGuid());
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // endregion Event handling
    // ---------------------------------------------------------------------------------------------------------------

    @VisibleForTesting
    synchronized void updateBackupSessions(final boolean notify)
    {
        // Synchronized so that concurrent plan, readiness and startup calls do not load the same
        // pair twice or compute the difference while another call is changing the stored set. For
        // example, with stored ids {(P1, A), (P1, B)} and plan P1 now going to A and C, (P1, C) is
        // loaded and added, and (P1, B) is removed from state and local storage.
        final Set<BackupSessionId> addedBackupSessions = new HashSet<>();
        final Set<BackupSessionId> removedBackupSessions = new HashSet<>();

        final Set<BackupSessionId> allExistingIds = backupSessionStateService.getAllBackupSessionIds();
        final Set<BackupSessionId> allNewIds = new HashSet<>();

        for (final PlanUid planUid : planNetworkService.getAllPlanUids(PlanType.BACKUP))
        {
            final Set<BackupSessionId> existingIds = backupSessionStateService.getBackupSessionIds(planUid);

            // Load any backup sessions that we don't currently have
            for (final DestinationGuid dest : planNetworkService.getDestinationsForPlan(planUid))
            {
                final BackupSessionId backupSessionId = new BackupSessionId(planUid, dest);
                // The id counts as wanted even if loading fails below. A failed load therefore
                // never triggers removal, and the pair is tried again on the next reconcile.
                allNewIds.add(backupSessionId);
                if (!existingIds.contains(backupSessionId))
                {
                    log.debug("Loading BackupSession {}", backupSessionId);
                    Optional<BackupSession> session = ensureLoaded(backupSessionId);
                    if (session.isPresent())
                    {
                        addedBackupSessions.add(backupSessionId);
                    }
                    else
                    {
                        log.warn("Couldn't load BackupSession, backupSessionId {}", backupSessionId);
                    }
                }
            }
        }

        // Remove any sessions that are no longer part of a backup plan
        final Set<BackupSessionId> removedIds =
            Sets.difference(allExistingIds, allNewIds);
        // Removed from the state service before local storage, and recorded for the removed event.
        for (final BackupSessionId backupSessionId : removedIds)
        {
            log.debug("Removing BackupSession {}", backupSessionId);
            removedBackupSessions.add(backupSessionId);
            backupSessionStateService.removeBackupSession(backupSessionId);
            localStorageService.backupSessionRemove(backupSessionId);
        }

        // Events are posted only after all loading and removal is done, at most one added event
        // and one removed event per call.
        if (notify)
        {
            if (!addedBackupSessions.isEmpty())
            {
                engineEventBus.yoloPost(new BackupSessionsV3AddedEvent(addedBackupSessions));
            }
            if (!removedBackupSessions.isEmpty())
            {
                engineEventBus.yoloPost(new BackupSessionsV3RemovedEvent(removedBackupSessions));
            }
        }
    }

    /**
     * False when there is no peer or the peer has no messaging session yet; otherwise the
     * session's own flag decides.
     */
    public boolean isRemotePeerBlacklisted(final BackupSessionId backupSessionId)
    {
        final Optional<RemotePeer> remotePeer = planNetworkService.getRemotePeer(
            backupSessionId.getPlanUid(),
            backupSessionId.getDestinationGuid()
        );
        if (remotePeer.isEmpty())
        {
            return false;
        }

        final ISession session = remotePeer.get().getSession();
        if (session == null)
        {
            return false;
        }

        return session.isBlacklisted();
    }

    @Subscribe
    public void onSettingsChanged(final SettingsUpdateNotification event)
    {
        // Ignores every setting change except the V3 enabled one.
        if (!event.hasSettingChanged((SettingDefinition) V3EngineSetting.BACKUP_V3_ENABLED))
        {
            return;
        }

        final boolean isEnabled = settingsService.isV3Enabled();
        // getAndSet stores the new value and returns the old one, so the log line appears only
        // when the value actually flips.
        if (isEnabled != v3Enabled.getAndSet(isEnabled))
        {
            log.info("V3 Enabled setting has changed to {}", isEnabled);
        }
    }

    //region "Send backup usage stats" methods
    // ---------------------------------------------------------------------------------------------------------------

    @Subscribe
    public void onBackupStarted(final BackupV3StartedEvent event)
    {
        // Stats go to this pair's destination peer and to the authority.
        log.debug("Backup started {}", event);

        sendStatsToDestinationAndAuthority(event.getPlanUid(), event.getDestinationGuid());
    }

    @Subscribe
    public void onBackupStopped(final BackupV3StoppedEvent event)
    {
        log.debug("Backup stopped {}", event);

        sendStatsToDestinationAndAuthority(event.getPlanUid(), event.getDestinationGuid());
    }

    @Subscribe
    public void onScanStarted(final ScanV3StartedEvent event)
    {
        // Events without a plan uid are ignored. A scan counts as initial only when plan data and
        // scan stats exist and the last successful scan timestamp is zero, meaning no scan has
        // succeeded yet. In that case every session of the plan is started at once.
        log.debug("Scan started {}", event);
        if (event.getPlanUid().isPresent())
        {
            final PlanUid planUid = event.getPlanUid().get();
            boolean isInitialScan = false;

            final Optional<PlanData> maybePlanData = planNetworkService.getPlanData(planUid);
            if (maybePlanData.isPresent())
            {
                final ScanStats stats = maybePlanData.get().getScanStats();
                // Missing plan data or null scan stats leave isInitialScan false, so scanRunning
                // is still set but no backup is started.
                isInitialScan = stats != null && stats.getLastScanSucceededTs() == 0;
            }
            else
            {
                log.debug("No plan data for planUid={}", planUid);
            }

            updateScanRunning(planUid, true, isInitialScan);
        }
    }

    @Subscribe
    public void onScanStopped(final BackupPlanScanV3StoppedEvent event)
    {
        // Sends stats once per destination of the plan, then clears scanRunning. It never starts a
        // backup, since startBackup is false.
        log.debug("Backup Scan stopped {}", event);

        // Notify all destinations that the scan is complete, unknown if the scan completed successfully or
        // not.
        if (event.getPlanUid().isPresent())
        {
            final Set<DestinationGuid> destGuids = planNetworkService.getDestinationsForPlan(event.getPlanUid().get());
            for (final DestinationGuid destGuid : destGuids)
            {
                sendStatsToDestinationAndAuthority(event.getPlanUid().get(), destGuid);
            }
            updateScanRunning(event.getPlanUid().get(), false, false);
        }
    }

    private void updateScanRunning(final PlanUid planUid, final boolean setTo, final boolean startBackup)
    {
        // Ids whose session has gone since the id set was read are skipped without a log line.
        final Set<BackupSessionId> bsIds = backupSessionStateService.getBackupSessionIds(planUid);

        for (final BackupSessionId id : bsIds)
        {
            final Optional<BackupSession> ref = backupSessionStateService.getBackupSession(id);
            if (ref.isPresent())
            {
                log.debug("Updating scanRunning. backupSessionId: {}, running: {}", id, setTo);

                final BackupSession session = ref.get();
                session.setScanRunning(setTo);
                if (startBackup)
                {
                    log.info("Initial scan for plan started, requesting backup. planUid={}", planUid);
                    // Uses the overload without a task status.
                    session.startNow();
                }
            }
        }
    }

    @Subscribe
    public void onArchiveSizeUpdate(final BackupV3ArchiveSizeUpdateEvent event)
    {
        // Reports to this pair's destination and the authority whenever the archive size changes.
        sendStatsToDestinationAndAuthority(event.getPlanUid(), event.getDestinationGuid());
    }

    /**
     * The added and removed addresses are not examined. Any change asks every session of every
     * backup plan to run now, if it is idle.
     */
    public void changedAddresses(final Collection<InetAddress> added, final Collection<InetAddress> removed)
    {
        // Our local network has changed, so we need to run for all of our plans
        for (final PlanUid planUid : planNetworkService.getAllPlanUids(PlanType.BACKUP))
        {
            scheduleIfInactive(planUid);
        }
    }

    @Subscribe
    public void onSessionBlacklistStatusUpdatedEvent(final SessionBlocklistStatusUpdatedEvent event)
    {
        // Only sessions whose current data pipe is bound to the event's session id are affected;
        // sessions without a pipe are skipped. A blocklisted session gets NETWORK_BLACKLISTED, and
        // an unblocked one is started if it is idle.
        log.debug("", event);

        for (final BackupSessionId backupSessionId : backupSessionStateService.getAllBackupSessionIds())
        {
            final Optional<BackupSession> backupSessionRef = backupSessionStateService.getBackupSession(backupSessionId);
            if (backupSessionRef.isEmpty())
            {
                // can't seem to find this backup session anymore
                continue;
            }

            final BackupSession backupSession = backupSessionRef.get();
            final Optional<BackupDataPipe> dataPipeRef = dataPipeService.getDataPipe(backupSessionId);
            if (dataPipeRef.isEmpty())
            {
                // can't seem to find this backup data pipe anymore
                continue;
            }

            final BackupDataPipe dataPipe = dataPipeRef.get();
            if (dataPipe.getRemotePeerISessionId() == event.getSessionId())
            {
                if (event.getIsBlocklisted())
                {
                    backupSession.addStatus(AbstractDataSession.Status.NETWORK_BLACKLISTED);
                }
                else
                {
                    scheduleIfInactive(backupSessionId);
                }
            }
        }
    }

    /**
     * Schedules a backup now if there is no active or scheduled job
     */
    private void scheduleIfInactive(final PlanUid planUid)
    {
        // Applies the single-session check to each session of the plan.
        final Set<BackupSessionId> backupSessionIds = backupSessionStateService.getBackupSessionIds(planUid);
        for (final BackupSessionId backupSessionId: backupSessionIds)
        {
            scheduleIfInactive(backupSessionId);
        }
    }

    /**
     * Schedules a backup now if there is no active or scheduled job
     */
    private void scheduleIfInactive(final BackupSessionId backupSessionId)
    {
        // Starts a backup now only when the session is neither active nor scheduled, so a running
        // or queued backup is left alone. A missing session is logged and skipped.
        final Optional<BackupSession> backupSessionRef =
            backupSessionStateService.getBackupSession(backupSessionId);

        if (backupSessionRef.isEmpty())
        {
            log.warn("No BackupSession found for {} while trying to schedule if inactive", backupSessionId);
            return;
        }

        final BackupSession backupSession = backupSessionRef.get();
        if (!backupSession.isActive() && !backupSession.isScheduled())
        {
            scheduleNow(backupSession.getId(), Optional.empty());
        }
    }

    @Subscribe
    public void onBackupRunWindowChangedEvent(final BackupRunWindowChangedEvent event)
    {
        // For each changed plan, each session refreshes its run window first and only then
        // schedules its next processing interval.
        log.debug("Backup Window Changed Event {} {}", event.toString(), event.getChangedPlanUids());
        for (final PlanUid planUid : event.getChangedPlanUids())
        {
            final Set<BackupSessionId> backupSessionIds = backupSessionStateService.getBackupSessionIds(planUid);
            for (final BackupSessionId backupSessionId : backupSessionIds)
            {
                final Optional<BackupSession> backupSessionRef =
                    backupSessionStateService.getBackupSession(backupSessionId);

                if (backupSessionRef.isEmpty())
                {
                    log.warn("No BackupSession found for {}", backupSessionId);
                    continue;
                }

                final BackupSession backupSession = backupSessionRef.get();
                backupSession.updateRunWindow();
                backupSession.scheduleNextProcessingInterval();
            }
        }
    }

    @Subscribe
    public void onBatteryBlockV3ChangedEvent(final BatteryBlockV3ChangedEvent event)
    {
        // Applies to all sessions regardless of plan, adding BATTERY_BLOCKED when blocked and
        // removing it otherwise.
        for (final BackupSessionId backupSessionId : backupSessionStateService.getAllBackupSessionIds())
        {
            final Optional<BackupSession> backupSession = backupSessionStateService.getBackupSession(backupSessionId);

            if (backupSession.isEmpty())
            {
                log.warn("No BackupSession found for {}", backupSessionId);
                continue;
            }

            if (event.isBlocked())
            {
                backupSession.get().addStatus(AbstractDataSession.Status.BATTERY_BLOCKED);
            }
            else
            {
                backupSession.get().removeStatus(AbstractDataSession.Status.BATTERY_BLOCKED);
            }
        }
    }

    @Subscribe
    public void onRootPathsUpdateEvent(final RootPathsUpdateEvent event)
    {
        // Replaces the volumes on the shared RootPaths instance instead of swapping in a new one.
        final List<Volume> volumes = event.getRootPaths();
        rootPaths.initialVolumes(volumes);
    }

    @Subscribe
    public void onBackupLicenseV3ChangedEvent(final BackupLicenseV3ChangedEvent event)
    {
        // Pushes the new license validity to every stored session, skipping ids whose session is
        // gone.
        log.debug("Received new license change event with status={}", event.isLicenseValid());

        for (final BackupSessionId backupSessionId : backupSessionStateService.getAllBackupSessionIds())
        {
            final Optional<BackupSession> backupSession = backupSessionStateService.getBackupSession(backupSessionId);

            if (backupSession.isEmpty())
            {
                log.warn("No BackupSession found for {}", backupSessionId);
                continue;
            }

            log.debug("Updating license validity to {} for backupSession={}", event.isLicenseValid(), backupSession.get());

            backupSession.get().updateLicenseValidity(event.isLicenseValid());
        }
    }

    /**
     * Schedule continuous stats job for destination.
     *
     * @param bsid BackupSessionId
     */
    protected Optional<ScheduledFuture<?>> scheduleDestinationStatJob(final BackupSessionId bsid,
                                                                      final Long frequency)
    {
        // Empty when the plan network knows no peer for this pair. Otherwise the returned future
        // keeps running until someone cancels it or the executor stops.
        final Optional<RemotePeer> peer = planNetworkService.getRemotePeer(bsid.getPlanUid(), bsid.getDestinationGuid());

        return scheduleStatJob(peer, bsid, frequency);
    }

    /**
     * Schedule continuous stats job for authority.
     *
     * @param bsid BackupSessionId
     */
    protected Optional<ScheduledFuture<?>> scheduleAuthorityStatJob(final BackupSessionId bsid, final Long frequency)
    {
        // Same as the destination job but aimed at the authority peer; empty when there is no
        // authority.
        final Optional<RemotePeer> peer = getAuthority();

        return scheduleStatJob(peer, bsid, frequency);
    }

    /**
     * The first run comes 10000 ms after scheduling, then each run starts frequency ms after the
     * previous one ends. For example, a frequency of 60000 gives runs at about 10 s, then about 70
     * s plus run time.
     */
    protected ScheduledFuture<?> schedulePeriodicBackupStatJob(BackupSession session, long frequency) {
        return statScheduler.scheduleWithFixedDelay(
            session::logPeriodicStats,
            10000,
            frequency,
            TimeUnit.MILLISECONDS);
    }

    /**
     * frequency is both the first delay and the gap between runs, in milliseconds. For example,
     * 30000 first sends after 30 s and then 30 s after each send finishes. A null frequency fails
     * when it is unboxed, and a null bsid throws before anything is scheduled.
     */
    private Optional<ScheduledFuture<?>> scheduleStatJob(final Optional<RemotePeer> peer,
                                                         final BackupSessionId bsid,
                                                         final Long frequency)
    {
        if (peer.isPresent())
        {
            final SendStatsToPeerJob statJob =
                new SendStatsToPeerJob(Objects.requireNonNull(bsid), peer.get());
            return Optional.of(statScheduler.scheduleWithFixedDelay(
                statJob, frequency, frequency, TimeUnit.MILLISECONDS));
        }
        else
        {
            log.error("Could not find remote peer for backup session id {}. Aborting scheduling stat job.", bsid);
            return Optional.empty();
        }
    }

    /**
     * A recurring job that rebuilds the usage message on every run, so each send carries current
     * stats, and sends it to one fixed peer.
     */
    private class SendStatsToPeerJob implements Runnable
    {
        private final BackupSessionId bsid;
        private final RemotePeer peer;

        SendStatsToPeerJob(final BackupSessionId bsid, final RemotePeer peer)
        {
            this.bsid = bsid;
            this.peer = peer;
        }

        @Override
        public void run()
        {
            try
            {
                // After shutdownNow interrupts the thread, the run skips building and sending.
                if (!Thread.currentThread().isInterrupted())
                {
                    final Optional<IMessage> backupUsageMessage =
                        generateBackupUsageMessage(bsid);
                    // Nothing is sent when the session or its plan data is missing, since the
                    // message is then empty.
                    backupUsageMessage.ifPresent(iMessage -> sendStatsToRemotePeers(iMessage, Collections.singleton(peer)));
                }
            }
            catch (final Throwable t)
            {
                // If we fail to send stats to the destination, let it go.
                log.info("Unable to send stats to remote peer={}", t, peer);
            }
        }
    }

    /**
     * True only when both peers are known and equal; a missing peer on either side gives false.
     */
    protected boolean destinationEqualsAuthority(final BackupSessionId bsid)
    {
        final Optional<RemotePeer> authorityPeer = getAuthority();
        final Optional<RemotePeer> remotePeer = planNetworkService.getRemotePeer(bsid.getPlanUid(), bsid.getDestinationGuid());
        return authorityPeer.isPresent() && remotePeer.isPresent() && authorityPeer.get().equals(remotePeer.get());
    }

    /**
     * The authority gets one message per plan and destination pair. For example, two plans with
     * two destinations each send the authority four messages.
     */
    private void sendStatsToAllDestinationsAndAuthority()
    {
        for (final PlanUid planUid : planNetworkService.getAllPlanUids(PlanType.BACKUP))
        {
            for (final DestinationGuid destGuid : planNetworkService.getDestinationsForPlan(planUid))
            {
                sendStatsToDestinationAndAuthority(planUid, destGuid);
            }
        }
    }

    /**
     * The message sits in a Supplier, so the device guid is read and the message built only when
     * the peer is found and connected.
     */
    boolean sendBackupStarted(final BackupSessionId backupSessionId)
    {
        final Supplier<IMessage> msg = () -> {
            log.debug("Sending backup started notification to storage node for backupSessionId={}", backupSessionId);
            final ComputerGuid srcComputerGuid = planNetworkService.getDeviceGuid();
            return ProtoFactory.wrapMessage(BackupClientV3MessageFactory.buildBackupClientV3StartedMessage(srcComputerGuid,
                                                                                                           backupSessionId.getDestinationGuid(),
                                                                                                           backupSessionId.getPlanUid()));
        };

        return sendIMessageToStorageNode(msg, backupSessionId);
    }

    /**
     * Same path as sendBackupStarted, with the stop code and both timestamps added to the message.
     */
    boolean sendBackupStopped(final BackupSessionId backupSessionId,
                              final BackupStopCode backupStopCode,
                              final long lastBackupTimestamp,
                              final long lastCompletedBackupTimestamp)
    {
        final Supplier<IMessage> msg = () -> {
            log.debug("Sending backup stopped notification to storage node for backupSessionId={}", backupSessionId);
            final ComputerGuid srcComputerGuid = planNetworkService.getDeviceGuid();
            return ProtoFactory.wrapMessage(BackupClientV3MessageFactory.buildBackupClientV3StoppedMessage(srcComputerGuid,
                                                                                                           backupSessionId.getDestinationGuid(),
                                                                                                           backupSessionId.getPlanUid(),
                                                                                                           backupStopCode,
                                                                                                           lastBackupTimestamp,
                                                                                                           lastCompletedBackupTimestamp));
        };

        return sendIMessageToStorageNode(msg, backupSessionId);
    }

    /**
     * True only when a connected peer accepted the message. A missing peer, a disconnected peer
     * and a PeerException all give false, while other exceptions, including any thrown while
     * building the message, reach the caller.
     */
    boolean sendIMessageToStorageNode(final Supplier<IMessage> iMessage, final BackupSessionId id)
    {
        final Optional<RemotePeer> remotePeer = planNetworkService.getRemotePeer(
            id.getPlanUid(),
            id.getDestinationGuid()
        );

        if (remotePeer.isEmpty())
        {
            log.infoWithDebugStack("Remote peer unavailable", new DebugRuntimeException());
            return false;
        }

        final RemotePeer peer = remotePeer.get();

        try
        {
            if (peer.isConnected())
            {
                peer.sendMessage(iMessage.get());
                return true;
            }
            else
            {
                log.infoWithDebugStack("Unable to send message to disconnected peer={}", new DebugRuntimeException(), peer);
            }
        }
        catch (final PeerException e)
        {
            log.warnWithDebugStack("Unable to send message, peer={}", e, peer);
        }
        return false;
    }

    /**
     * Sends the backup usage message to the appropriate remote peers
     * @param planUid plan uid
     * @param destGuid destination guid
     */
    private void sendStatsToDestinationAndAuthority(final PlanUid planUid, final DestinationGuid destGuid)
    {
        // A Set is used so that when the destination peer is the authority it receives the message
        // only once, according to RemotePeer equality. The message is built once for both peers,
        // and nothing is sent when it is empty or when neither peer is known.
        final Set<RemotePeer> remotePeers = new HashSet<>();

        // Get the RemotePeer for the provided plan and dest
        final Optional<RemotePeer> remotePeer = planNetworkService.getRemotePeer(planUid, destGuid);
        remotePeer.ifPresent(remotePeers::add);

        // Get the authority peer as well
        final Optional<RemotePeer> authorityPeer = getAuthority();
        authorityPeer.ifPresent(remotePeers::add);

        final BackupSessionId backupSessionId = new BackupSessionId(planUid, destGuid);
        final Optional<IMessage> backupUsageMessage = generateBackupUsageMessage(backupSessionId);
        backupUsageMessage.ifPresent(iMessage -> sendStatsToRemotePeers(iMessage, remotePeers));
    }

    private Optional<RemotePeer> getAuthority()
    {
        // The authority peer may be null, and this wraps it so callers only deal with Optional.
        return Optional.ofNullable((peerService.getAuthorityPeer()));
    }

    /**
     * Returns empty when the plan has no plan data or the pair has no stored session. The remote
     * archive size comes from the live data pipe's stats when a pipe exists, else from the
     * persisted destination value, else stays 0.
     */
    @VisibleForTesting
    protected Optional<IMessage> generateBackupUsageMessage(final BackupSessionId backupSessionId)
    {
        final ComputerGuid srcComputerGuid = planNetworkService.getDeviceGuid();
        final PlanUid planUid = backupSessionId.getPlanUid();
        final DestinationGuid destGuid = backupSessionId.getDestinationGuid();

        final Optional<PlanData> planData = planNetworkService.getPlanData(planUid);
        if (planData.isEmpty())
        {
            log.error("Unable to acquire PlanData for destination {}", destGuid);
            return Optional.empty();
        }
        // Unlike onScanStarted, this does not check the scan stats for null before reading them
        // below.
        final ScanStats scanStats = planData.get().getScanStats();

        long remoteArchiveSize = 0;
        final Optional<BackupDataPipe> dataPipe = dataPipeService.getDataPipe(destGuid);
        if (dataPipe.isPresent())
        {
            remoteArchiveSize = dataPipe.get().getStats().remoteArchiveSize;
        }
        else
        {
            final LocalStorageResult<Long> result = localStorageService.destinationDataGetRemoteArchiveSize(destGuid);
            if (result.isPresent())
            {
                remoteArchiveSize = result.get();
            }
        }

        final Optional<BackupSession> session = backupSessionStateService.getBackupSession(backupSessionId);
        if (session.isEmpty())
        {
            log.info("Unable to find BackupSession with id {}", backupSessionId);
            return Optional.empty();
        }

        final SessionStats backupSessionStats = session.get().getSessionStats();
        final BackupSessionActiveStats backupSessionActiveStats = session.get().getBackupSessionActiveStats();

        final BackupMessages.BackupClientV3UsageStatsMessage msg =
            BackupClientV3MessageFactory.buildBackupClientV3UsageStatsMessage(srcComputerGuid,
                                                                              destGuid,
                                                                              scanStats.getNumFilesScanned(),
                                                                              scanStats.getNumBytesScanned(),
                                                                              remoteArchiveSize,
                                                                              backupSessionStats.getNumRemainingFilesToBackup(),
                                                                              backupSessionStats.getNumRemainingSourceBytes(),
                                                                              backupSessionActiveStats.getSendRateInBytesPerSec(),
                                                                              backupSessionActiveStats.getSessionCompletedRateInBytesPerSec(),
                                                                              backupSessionStats.getLastBackupTimestamp(),
                                                                              backupSessionStats.getLastCompletedBackupTimestamp(),
                                                                              scanStats.isScanning());
        // Protobuf messages cannot be changed, so the stats are copied into a builder, per-set
        // entries are added and the message is rebuilt.
        final BackupStructure.BackupUsageStats.Builder currentStats = msg.getStats().toBuilder();

        // The set stats cover every session on this destination, not just this pair. For example,
        // for destination D shared by plans P1 and P2, the message for (P1, D) carries set entries
        // for both plans.
        for (final BackupStructure.BackupSetStats setStats : getAllBackupSetStats(destGuid))
        {
            currentStats.addBackupSetStats(setStats);
        }

        // replace the stats in the original msg with the stats to all the backup sets for this destination.
        // this makes it so that the BackupUsageStats has all information about all the BackupSets within.
        final BackupMessages.BackupClientV3UsageStatsMessage finalMsg = msg.toBuilder().setStats(currentStats).build();

        final IMessage backupUsageMessage = ProtoFactory.wrapMessage(finalMsg);

        return Optional.of(backupUsageMessage);
    }

    /**
     * Builds one entry per session on the destination. Sessions whose plan has no plan data or no
     * backup set id are logged and left out, so the list can be shorter than the session count or
     * empty.
     */
    List<BackupStructure.BackupSetStats> getAllBackupSetStats(final DestinationGuid destinationGuid)
    {
        final List<BackupStructure.BackupSetStats> stats = new ArrayList<>();

        for (final BackupSession session : backupSessionStateService.getBackupSessionsForDestination(destinationGuid))
        {
            final Optional<PlanData> maybePlanData = planNetworkService.getPlanData(session.getPlanUid());

            if (maybePlanData.isEmpty())
            {
                log.info("PlanData not found for planUid={}", session.getPlanUid());
                continue;
            }

            final PlanData planData = maybePlanData.get();
            final Optional<BackupSetId> maybeBackupSetId = planNetworkService.getBackupSetIdForPlanUid(session.getPlanUid());

            if (maybeBackupSetId.isEmpty())
            {
                log.info("BackupSetId not found for planUid={}", session.getPlanUid());
                continue;
            }

            final long backupSetId = maybeBackupSetId.get().asPrimitive();
            final BackupStructure.BackupSetStats.Builder builder = BackupStructure.BackupSetStats.newBuilder();

            final SessionStats sessionStats = session.getSessionStats();
            final ScanStats scanStats = planData.getScanStats();

            // numRetries and isFileCheck are sent as fixed placeholder values
            builder
                .setBackupSetId(backupSetId)
                .setNextBackupTimestamp(sessionStats.getResumeTimestamp())
                .setLastBackupTimestamp(sessionStats.getLastBackupTimestamp())
                .setLastCompletedBackupTimestamp(sessionStats.getLastCompletedBackupTimestamp())
                .setIsScanning(scanStats.isScanning())
                .setNumFilesScanned(scanStats.getNumFilesScanned())
                .setNumBytesScanned(scanStats.getNumBytesScanned())
                .setNumRemainingFiles(sessionStats.getNumRemainingFilesToBackup())
                .setNumRemainingSourceBytes(sessionStats.getNumRemainingSourceBytes())
                .setNumRetries(0)
                .setIsFileCheck(false)
                .setNumScheduledFiles(sessionStats.getNumScheduledFiles())
                .setNumScheduledBytes(sessionStats.getNumScheduledBytes())
                .setNextScheduledTime(sessionStats.getNextBackupTimestamp())
                .setTargetGuid(destinationGuid.asPrimitive());

            stats.add(builder.build());
        }

        return stats;
    }

    @VisibleForTesting
    void sendStatsToRemotePeers(final IMessage backupUsageMessage, final Set<RemotePeer> remotePeers)
    {
        // Each peer is handled on its own. Disconnected peers are skipped with an info log, and a
        // PeerException is logged without stopping the sends to the remaining peers.
        for (final RemotePeer peer : remotePeers)
        {
            try
            {
                if (peer.isConnected())
                {
                    peer.sendMessage(backupUsageMessage);
                }
                else
                {
                    log.info("Unable to send backup usage to disconnected peer={}", peer);
                }
            }
            catch (final PeerException e)
            {
                // If we fail to send stats to the destination, let it go.
                log.error("Unable to send backup usage, peer={}", peer);
                log.error(e);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public JsonElement getDiagnostics()
    {
        // Walks the plan and destination pairs the plan network wants now, not the stored
        // sessions. Sessions waiting to be removed are therefore not listed, and wanted pairs that
        // have no session yet are logged and skipped.
        final JsonObject diagObj = new JsonObject();

        diagObj.addProperty("V3BackupEnabled", isV3Enabled());

        final JsonArray jArr = new JsonArray();
        for (final PlanUid planUid : planNetworkService.getAllPlanUids(PlanType.BACKUP))
        {
            for (final DestinationGuid destGuid : planNetworkService.getDestinationsForPlan(planUid))
            {
                final BackupSessionId bsid = new BackupSessionId(planUid, destGuid);
                final Optional<BackupSession> backupSession = backupSessionStateService.getBackupSession(bsid);
                if (backupSession.isEmpty())
                {
                    log.warn("getDiagnostics unable to find BackupSession with id {}", bsid);
                    continue;
                }
                jArr.add(JsonUtil.toJson(backupSession.get()));
            }
        }
        diagObj.add("BackupSessions", jArr);

        return diagObj;
    }

    // ---------------------------------------------------------------------------------------------------------------
}
