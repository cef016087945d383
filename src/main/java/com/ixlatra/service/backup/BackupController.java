/*
 * Coordinates this computer's backups and restores on top of BackupManager. It builds the manager
 * context from the service and registers checks, config listeners and event-bus subscriptions in
 * setUp. It turns engine events into UI messages, history entries, authority messages and
 * service-bus events. Social network changes create, toggle, delete and update backup clients
 * (destinations) and servers (inbound sources), and restore queue changes drive queueRestore,
 * which hands queued jobs to clients. Whether V1 or V3 scanning is active is recomputed from
 * target computer usages at setup and on each social network change. That choice decides which
 * scan stats are reported.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.HelpIntroAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.common.backup.BackupComputer;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ComputerConfigSet;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.cpc.message.CPCBackupLastConnectedMessage;
import com.ixlatra.common.cpc.message.CPCRestoreStatusMessage;
import com.ixlatra.common.cpc.message.CPCUsageSwapDoneMessage;
import com.ixlatra.common.peer.message.IPeerBackupSetupMessage;
import com.ixlatra.common.peer.message.SourceBackupConnectedMessage2;
import com.ixlatra.common.peer.message.TargetBackupConnectedMessage2;
import com.ixlatra.common.restore.PushRestoreCryptoUtils;
import com.ixlatra.common.restore.PushRestoreJob;
import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.backup.entitycheck.BackupEntityCheckService;
import com.ixlatra.service.command.CliApiCmd;
import com.ixlatra.service.event.BackupStoppedServiceEvent;
import com.ixlatra.service.event.BatteryBlockChangedEvent;
import com.ixlatra.service.event.FileRestoreDoneServiceEvent;
import com.ixlatra.service.event.FileRestoreFailedServiceEvent;
import com.ixlatra.service.event.LicensedFeaturesUpdatedServiceEvent;
import com.ixlatra.service.event.PreservationScanStoppedServiceEvent;
import com.ixlatra.service.event.RestoreStartedServiceEvent;
import com.ixlatra.service.event.RestoreStoppedServiceEvent;
import com.ixlatra.service.event.UserActivityEvent;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.migration.USMTEnabledEvent;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.RemoveRestoreJobReason;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.ui.http.LegacyHttpSession;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyEncryptor;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.permission.Permissions;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupConstants;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupManagerContext;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupSourceIdentityPropertiesBuildCmd;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.IBackupClientFactory;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.IBackupServer;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.BackupSetPathsChangedEvent;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.backup.DataKeyChangedEvent;
import com.renrilin.backup.event.backup.DataKeyChecksumFailedEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileBackupDoneServiceEvent;
import com.renrilin.backup.event.backup.FileRemoveDoneEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationStartedEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.event.scan.ScanStartedEvent;
import com.renrilin.backup.event.scan.ScanStoppedEvent;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.exclusions.SourceCodeExclusionService;
import com.renrilin.backup.handler.restoretool.RestoreToolProxy;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.manifest.ManifestManagerPool;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.manifest.target.ArchiveMaintenanceManager;
import com.renrilin.backup.manifest.target.ITargetArchiveProperties;
import com.renrilin.backup.manifest.target.TargetArchiveProperties;
import com.renrilin.backup.path.IScanStats;
import com.renrilin.backup.path.ScanStatsV3;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.core.CommandException;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.engine.v3.BackupClientV1OrV3Factory;
import com.renrilin.engine.v3.BackupClientV1OrV3MessageFactory;
import com.renrilin.engine.v3.BackupClientV3;
import com.renrilin.engine.v3.BackupV3EngineEventAdapter;
import com.renrilin.engine.v3.IBackupClientV3Provider;
import com.renrilin.engine.v3.command.GetV3EngineEventAdapterCmd;
import com.renrilin.engine.v3.command.PopulateV3ScanStatsCmd;
import com.renrilin.engine.vss.GetVSSServiceApiClientCmd;
import com.renrilin.engine.vss.VSSService;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.hash.IDigestValue;
import com.renrilin.io.CopyJob;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.WriteAccessTest;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.os.DiskSpace;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.queue.IJob;
import com.renrilin.queue.JobQueue;
import com.renrilin.service.IApiClientRuntime;
import com.renrilin.service.IClientRuntime;
import com.renrilin.service.NotAuthorizedException;
import com.renrilin.service.app.SearchFileVersionsService;
import com.renrilin.service.backup.pause.cmd.PauseAllV3BackupsCmd;
import com.renrilin.service.backup.pause.cmd.ResumeAllV3BackupsCmd;
import com.renrilin.service.datakey.ArchiveDataKeys;
import com.renrilin.service.datakey.ArchiveDataKeysGetApiCmd;
import com.renrilin.service.datakey.ArchiveDataKeysUpdateApiCmd;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.plan.Plan;
import com.renrilin.service.restoretool.GetRestoreToolProxyCmd;
import com.renrilin.service.restoretool.ResetRestoreToolProxyCmd;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.service.socialnetwork.SocialNetworkService;
import com.renrilin.service.transportkeys.TransportKeyRepository;
import com.renrilin.setting.ExclusionListUtil;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.setting.TimeSetting;
import com.renrilin.throttle.GetThrottlerServiceApiClientCmd;
import com.renrilin.throttle.IThrottlerService;
import com.renrilin.throttle.ThrottlerService;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;
import com.renrilin.watcher.SystemWatcher;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyPair;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.LazyInitializer;

/**
 * Serves as peer agent for backup setup sessions, as observer of the social network and restore
 * queue models, and as listener on the copy job queue. The backup engine itself is inherited from
 * BackupManager.
 */
public class BackupController extends BackupManager implements IPeerAgent, IModelObserver, JobQueue.Listener {
    protected static final Logger log = LoggerFactory.getLogger(BackupController.class);

    /**
     * Minimum gap between unforced last-connected reports to the authority: 4 hours, which is
     * 14,400,000 ms. Only sendLastConnectedToAuthority reads it.
     */
    private static final long LAST_CONNECTED_FREQUENCY = TimeUnit.HOURS.toMillis(4);
    /**
     * Default factories used by the public constructors; each is applied to the service once per
     * controller, so the private constructor receives ready-made checks and event bus.
     */
    private static final Function<CPService, SystemSleepCheck> DEFAULT_SYSTEM_SLEEP_CHECK = SystemSleepCheck::new;
    private static final Function<CPService, BackupCapacityCheck> DEFAULT_BACKUP_CAPACITY_CHECK = BackupCapacityCheck::new;
    private static final Function<CPService, BatteryCheck> DEFAULT_BATTERY_CHECK = BatteryCheck::new;
    private static final Function<CPService, EventBus> DEFAULT_SYSTEM_EVENT_BUS = CPService::getEventBus;
    private static final Supplier<BackupEntityCheckService> DEFAULT_BACKUP_ENTITY_CHECK_SERVICE = BackupEntityCheckService::new;

    /**
     * Setting for how often the backup entity check runs; its name is fixed here while unit and
     * default come from the entity check service's own config. addSystemChecks reads it once when
     * checks are registered.
     */
    static final TimeSetting CHECK_FREQ_SETTING = new TimeSetting("device_backup_entityCheck_frequency",
                                                                  BackupEntityCheckService.Config.CHECK_FREQUENCY.getDefinedUnit(),
                                                                  BackupEntityCheckService.Config.CHECK_FREQUENCY.getValue());

    private final CPService app;
    private final BackupSchedule schedule;
    /**
     * Recomputes the stored backup status; it reruns on alert setting changes, on client activity
     * while the status is not SAFE, and through resetBackupStatusCheck.
     */
    private final BackupStatusCheck statusCheck;
    private final BackupEntityCheckService entityCheck;
    private final BackupCapacityCheck capacityCheck;
    private final RestoreCheck restoreCheck;
    private final SystemSleepCheck systemSleepCheck;
    private final BatteryCheck batteryCheck;
    private final EventBus systemEventBus;
    private final ICode42CryptoFallback cryptoFallback;

    /**
     * Whether the network uses the V3 archive type, recomputed in setUp and modelChanged; together
     * with isUsingV1 it selects the scan stats source in shouldUseV1Stats.
     */
    private final AtomicBoolean isUsingV3;

    /**
     * Whether the network uses the V1 archive type; a change of this flag in modelChanged restarts
     * the scanner, unlike a change of the V3 flag.
     */
    private final AtomicBoolean isUsingV1;
    private final BackupHistoryMessages history;
    private final BackupConnectWorker connectWorker;
    /**
     * Lock and condition used by waitForEntityToStop. The backup-stopped and restore-stopped
     * handlers take the lock and signal all waiters, so a waiting manifest move or attach rechecks
     * whether the entity is idle.
     */
    private final transient ReentrantLock entityStoppedLock;
    private final transient Condition entityStoppedCondition;
    /**
     * One-shot latches keyed by remote guid: sendAndAwaitCPCSlaveVersionMessage creates or reuses
     * one and waits on it, and verifyCPCSlaveVersionMessageSent removes and releases it. Every
     * access synchronizes on the map itself.
     */
    private final transient Map<Long, CountDownLatch> cpcSlaveVersionMessageLatches;
    /**
     * Manifest copy job currently running; set when a SourceManifestCopyJob starts, cleared when
     * it completes or when its source is missing at start, and read by isBeingMoved.
     */
    private SourceManifestCopyJob currentJob;
    /**
     * Set by registerV3 during setUp, unregistered and cleared in tearDown.
     */
    private BackupV3EngineEventAdapter v3EventAdapter;

    /**
     * Scan stats per backup set as reported by each engine; getActiveScanStats picks one of the
     * two maps through shouldUseV1Stats.
     */
    @GuardedBy("this")
    private final Map<BackupSetId, IScanStats> v1ScanStats;
    @GuardedBy("this")
    private final Map<BackupSetId, ScanStatsV3> v3ScanStats;
    /**
     * Battery block state for V3, set from BatteryBlockChangedEvent; isBatteryBlocked reads it
     * only when V1 stats are not in use.
     */
    private final AtomicBoolean v3BatteryBlocked;
    /**
     * Maps a restore id to the path of a check file registered by checkRestore; createRestoreJob
     * removes the entry whether the check passes or fails. The synchronized wrapper makes each
     * single put, get and remove atomic.
     */
    private final Map<Long, String> restoreCheckFileMap;
    /**
     * File objects, deletions, ownership lookups and disk usage in this class go through this
     * service.
     */
    private final FileUtilityService fileUtilityService;
    /**
     * Each call yields a new LazyInitializer that looks up SearchFileVersionsService through
     * dependency injection on its first get(), not when the controller is built.
     */
    private static final Supplier<LazyInitializer<SearchFileVersionsService>> SEARCH_SERVICE_INIT_FACTORY = () -> new LazyInitializer<SearchFileVersionsService>() {
        @Override
        protected SearchFileVersionsService initialize() {
            return DependencyInjectionBridge.getDependency(SearchFileVersionsService.class);
        }
    };

    private final LazyInitializer<SearchFileVersionsService> searchServiceInitializer;

    // Periodically sends restore stats to the UI
    private static final String STATS_THREAD_NAME = "backup-restore-stats-updater-%d";
    /**
     * Backed by a single daemon thread, so it does not keep the JVM alive; the constructor
     * schedules sendRestoreStats on it.
     */
    private final ScheduledExecutorService statsUpdateExecutor;

    /**
     * Holds the key pair whose private key decrypts data keys of push restore jobs.
     */
    private final TransportKeyRepository transportKeyRepository;

    /**
     * Production constructor: builds the sleep, capacity and battery checks, the event bus and the
     * entity check service from their defaults, and passes Optional.empty so the throttler comes
     * from the runtime on demand.
     */
    public BackupController(CPService app,
                            PeerLayer peerLayer,
                            ICode42CryptoFallback cryptoFallback,
                            TransportKeyRepository transportKeyRepository,
                            Supplier<SourceCodeExclusionService> sourceCodeExclusionServiceSupplier) {
        this(app,
             peerLayer,
             DEFAULT_SYSTEM_SLEEP_CHECK.apply(app),
             DEFAULT_BACKUP_CAPACITY_CHECK.apply(app),
             DEFAULT_BATTERY_CHECK.apply(app),
             DEFAULT_SYSTEM_EVENT_BUS.apply(app),
             DEFAULT_BACKUP_ENTITY_CHECK_SERVICE.get(),
             Optional.empty(),
             new FileUtilityService(),
             SEARCH_SERVICE_INIT_FACTORY.get(),
             cryptoFallback,
             transportKeyRepository,
             sourceCodeExclusionServiceSupplier);
    }

    /**
     * Like the other public constructor but with a given throttler service; a null argument
     * becomes Optional.empty through ofNullable and falls back to the runtime default.
     */
    public BackupController(CPService app,
                            PeerLayer peerLayer,
                            IThrottlerService throttlerService,
                            ICode42CryptoFallback cryptoFallback,
                            TransportKeyRepository transportKeyRepository,
                            Supplier<SourceCodeExclusionService> sourceCodeExclusionServiceSupplier) {
        this(app,
             peerLayer,
             DEFAULT_SYSTEM_SLEEP_CHECK.apply(app),
             DEFAULT_BACKUP_CAPACITY_CHECK.apply(app),
             DEFAULT_BATTERY_CHECK.apply(app),
             DEFAULT_SYSTEM_EVENT_BUS.apply(app),
             DEFAULT_BACKUP_ENTITY_CHECK_SERVICE.get(),
             Optional.ofNullable(throttlerService),
             new FileUtilityService(),
             SEARCH_SERVICE_INIT_FACTORY.get(),
             cryptoFallback,
             transportKeyRepository,
             sourceCodeExclusionServiceSupplier);
    }

    /**
     * The manager context has to exist in the super call, so it comes from the static
     * buildContext. The stats task is scheduled last, after app and every other field that
     * sendRestoreStats reaches are assigned.
     */
    private BackupController(CPService app,
                             PeerLayer peerLayer,
                             SystemSleepCheck systemSleepCheck,
                             BackupCapacityCheck capacityCheck,
                             BatteryCheck batteryCheck,
                             EventBus systemEventBus,
                             BackupEntityCheckService entityCheck,
                             Optional<IThrottlerService> customThrottlerService,
                             FileUtilityService fileUtilityService,
                             LazyInitializer<SearchFileVersionsService> searchServiceInitializer,
                             ICode42CryptoFallback cryptoFallback,
                             TransportKeyRepository transportKeyRepository,
                             Supplier<SourceCodeExclusionService> sourceCodeExclusionServiceSupplier) {
        super(buildContext(cryptoFallback, app, peerLayer, customThrottlerService, sourceCodeExclusionServiceSupplier));
        this.schedule = new BackupSchedule(this);
        this.restoreCheck = new RestoreCheck(this);
        this.isUsingV3 = new AtomicBoolean(false);
        this.isUsingV1 = new AtomicBoolean(false);
        this.transportKeyRepository= transportKeyRepository;
        this.entityStoppedLock = new ReentrantLock();
        this.entityStoppedCondition = entityStoppedLock.newCondition();
        this.v1ScanStats = new HashMap<>();
        this.v3ScanStats = new HashMap<>();
        this.cpcSlaveVersionMessageLatches = new HashMap<>();
        this.v3BatteryBlocked = new AtomicBoolean(false);
        this.restoreCheckFileMap = Collections.synchronizedMap(new HashMap<>());
        this.cryptoFallback = cryptoFallback;

        this.app = app;
        this.statusCheck = new BackupStatusCheck(this, this.app);
        this.systemSleepCheck = systemSleepCheck;
        this.capacityCheck = capacityCheck;
        this.batteryCheck = batteryCheck;
        this.systemEventBus = systemEventBus;
        this.entityCheck = entityCheck;
        this.fileUtilityService = fileUtilityService;
        this.searchServiceInitializer = searchServiceInitializer;

        // Registers for restore queue changes; modelChanged ignores them until isSetUp() is true.
        getApp().getModel().getRestoreQueue().addObserver(this);
        this.connectWorker = new BackupConnectWorker(this.app.getPeer(), this);

        this.history = new BackupHistoryMessages(this);

        // The single-thread scheduler is wrapped in a listening decorator; the result is still a
        // ScheduledExecutorService, so scheduleWithFixedDelay is available.
        statsUpdateExecutor = MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setNameFormat(STATS_THREAD_NAME)
                .setDaemon(true)
                .build()));
        // First run after 1 second, then 1 second after each run ends. Because sendRestoreStats
        // catches Throwable, a failing run never cancels the repeating task.
        statsUpdateExecutor.scheduleWithFixedDelay(this::sendRestoreStats, 1, 1, TimeUnit.SECONDS);
    }

    public SystemSleepCheck getSystemSleepCheck() {
        return this.systemSleepCheck;
    }

    public BackupCapacityCheck getCapacityCheck() {
        return this.capacityCheck;
    }

    /**
     * Builds the BackupManager context: this computer wrapped as a BackupComputer, the backup
     * config, a factory for V1 or V3 clients, a VSS supplier that asks the runtime on each call,
     * and a throttler supplier. The services are therefore resolved only when the manager asks for
     * them.
     */
    private static BackupManagerContext buildContext(ICode42CryptoFallback cryptoFallback,
                                                     CPService app,
                                                     PeerLayer peerLayer,
                                                     Optional<IThrottlerService> customThrottlerService,
                                                     Supplier<SourceCodeExclusionService> sourceCodeExclusionServiceSupplier) {
        long guid = app.getMyGuid();
        Computer c = app.getComputer(guid);
        IBackupClientFactory clientFactory = new BackupClientV1OrV3Factory(app.getModel().getSocial(), app);
        log.info("clientFactory=" + clientFactory.getClass().getSimpleName());

        // Both branches produce a Supplier: a given throttler is returned as is on every call,
        // otherwise each call asks the runtime for the default throttler.
        Supplier<IThrottlerService> throttlerSupplier = customThrottlerService.<Supplier<IThrottlerService>>map(throttlerService -> () -> throttlerService)
            .orElseGet(() -> () -> getDefaultThrottlerService(app));

        return new BackupManagerContext(peerLayer,
                                        new BackupComputer(c),
                                        app.getConfig().serviceBackup.backup,
                                        new ArchiveMaintenanceManager(),
                                        new VolumeWatcher(),
                                        clientFactory,
                                        () -> getVSSService(app),
                                        throttlerSupplier,
                                        cryptoFallback,
                                        sourceCodeExclusionServiceSupplier);
    }


    /**
     * A NullPointerException, as when the service has no runtime, is rethrown as CommandException
     * with a message naming the VSS service.
     */
    private static VSSService getVSSService(CPService app) {
        try {
            IApiClientRuntime clientRuntime = app.getRuntime();
            return clientRuntime.run(new GetVSSServiceApiClientCmd());
        } catch (final NullPointerException e) {
            throw new CommandException("Unable to get VSS Service: api client runtime unavailable");
        }
    }

    /**
     * Same pattern as getVSSService: a NullPointerException while reaching the runtime becomes a
     * CommandException naming the throttler service.
     */
    private static ThrottlerService getDefaultThrottlerService(CPService app) {
        try {
            IApiClientRuntime clientRuntime = app.getRuntime();
            return clientRuntime.run(new GetThrottlerServiceApiClientCmd());
        } catch (final NullPointerException e) {
            throw new CommandException("Unable to get Throttler Service: api client runtime unavailable");
        }
    }

    @Override
    public void performBackupEntityCheck() {
        // Runs the entity check once on demand, apart from the periodic check that addSystemChecks
        // schedules.
        entityCheck.performCheck(this);
    }

    /**
     * Handle client connection.
     * This is the client receiving the CP Client Authentication.
     */
    @Override
    public void sessionStartUp(final ISession session) {
        // Only messages of type IPeerBackupSetupMessage on this session are routed, through the
        // proxy, to a new BackupSetupReceiver.
        session.setMessageReceiver(new MessageReceiverProxy(new BackupSetupReceiver()), IPeerBackupSetupMessage.class);
    }

    public void sessionTearDown(final ISession session) {
    }

    /**
     * Returns the V3 backup client for targetId or <code>null</code> if one is not found.
     *
     * @param targetId
     * @return BackupClientV3
     */
    public BackupClientV3 getBackupClientV3(final long targetId) {
        final IBackupClient client = getBackupClient(targetId);
        // A client that exists but provides no V3 client also yields null, through getV3.
        return client != null ? BackupController.getV3(client) : null;
    }

    private static BackupClientV3 getV3(final IBackupClient client) {
        // Only clients implementing IBackupClientV3Provider can hand out a V3 client; all others
        // give null.
        return (client instanceof IBackupClientV3Provider) ?
                ((IBackupClientV3Provider) client).getBackupClientV3() :
                null;
    }

    public boolean isSystemBusy() {
        return schedule.isSystemBusy();
    }

    public boolean isBatteryBlocked() {
        // Picks the source by engine: the schedule's battery state when V1 stats are in use (V1
        // active, or neither active), otherwise the flag set from BatteryBlockChangedEvent.
        if (shouldUseV1Stats()) {
            return schedule.isBatteryBlocked();
        } else {
            return v3BatteryBlocked.get();
        }
    }

    public void setV3BatteryBlocked(final boolean batteryBlocked) {
        this.v3BatteryBlocked.set(batteryBlocked);
    }

    @Override
    public IArchiveKey getDataKey(final IBackupEntity backupEntity, final DataKeyInfo dataKeyInfo) {
        IArchiveKey key = null;
        // Clients and entities of the same owner try this computer's own data key first; when that
        // is null, or the entity belongs to another owner, the base manager resolves the key from
        // dataKeyInfo.
        if (backupEntity instanceof IBackupClient || backupEntity.isSameOwner()) {
            key = getDataKey();
        }
        if (key == null) {
            key = super.getDataKey(backupEntity, dataKeyInfo);
        }
        return key;
    }

    public BackupCiphers.CipherCode getFileCipherCode() {
        // File and block ciphers both use the enterprise cipher code, so the two getters always
        // agree.
        return BackupCiphers.getCipherCodeEnterprise();
    }

    public BackupCiphers.CipherCode getBlockCipherCode() {
        return BackupCiphers.getCipherCodeEnterprise();
    }

    public BackupSourceIdentityProperties getBackupSourceIdentityProperties(final long targetGuid) {
        // The identity properties are built by a command run on the service runtime for the given
        // target guid.
        return app.getRuntime().run(new BackupSourceIdentityPropertiesBuildCmd(ComputerGuid.of(targetGuid)));
    }

    public BackupSchedule getSchedule() {
        return schedule;
    }

    @Override
    public boolean isSourceBackupAllowed() {
        // A bad secure data key blocks source backup before the license is looked at; after that,
        // a null license or one without the backup permission also refuses.
        if (app.getModel().isSecureDataKeyBad()) {
            log.warn("CREATE_ARCHIVE_KEY:: BackupController.isSourceBackupAllowed() FALSE - need to create an archive password.");
            return false;
        }
        final ILicense license = getLicense();
        if ((license != null) && license.isAuthorized(Permissions.Backup.BACKUP)) {
            if (log.isDebugEnabled()) {
                log.debug("BackupController.isSourceBackupAllowed() TRUE");
            }
            return true;
        } else {
            log.debug("Backup not licensed for this computer. computer={}, license={}.", getApp().getMyComputer(), license);
            return false;
        }
    }

    @Override
    public boolean missedScheduledDailyScan() {
        return getBackupSetsManager().anyBackupSetMissedScheduledDailyScan();
    }

    /**
     * Runs setup in a fixed order: throttling and config validation, engine flags, base manager
     * setup with keys and identities, checks and listeners, event bus and V3 registration, V3 scan
     * stats, then active mode and preservation exclusions. Any Throwable is logged and swallowed,
     * so a failure part-way leaves the later steps undone and the caller is not told.
     */
    public void setUp() {
        log.info("BackupController.setup(): ENTER");
        try {
            super.initThrottleService();

            validateBackupConfig();

            final ServiceModel sm = app.getModel();
            final SocialNetworkModel socialNetModel = app.getModel().getSocial();
            // Keys are read from the runtime's key store rather than from config; the data key is
            // passed to the base setup below.
            final ArchiveDataKeys keys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());
            final IArchiveKey dataKey = keys.getDataKey();
            final ILicense lic = sm.getLicense();
            final Collection<IBackupIdentity> availableTargetComputers = getAvailableTargetComputers();
            final Collection<IBackupIdentity> possibleSourceComputer = getPossibleSourceComputers();

            // Both flags are stored before super.setUp and before populateV3ScanStats, which
            // returns early unless isUsingV3 is set. Having neither engine active is only logged.
            final boolean shouldUseV1 = isNetworkUsingV1(socialNetModel);
            this.isUsingV1.set(shouldUseV1);
            final boolean shouldUseV3 = isNetworkUsingV3(socialNetModel);
            this.isUsingV3.set(shouldUseV3);
            if (!(isUsingV1.get() || isUsingV3.get())) {
                log.warn("BackupController setUp() invalid state: no active scanner");
            }
            log.debug("BackupController setUp: isUsingV1={} isUsingV3={}", isUsingV1.get(), isUsingV3.get());

            super.setUp(lic, possibleSourceComputer, availableTargetComputers, this, dataKey);
            // Applies the authority's capacity results so cloud destinations start with the
            // matching quota state.
            updateCapacityResults(sm.getSocial().getCapacityResults());
            addSystemChecks();
            // Adds the inherited listener to the copy queue; tearDown removes the same listener.
            sm.getCopyQueue().addListeners(listener);

            // The schedule's window is set and the schedule started before the checks below run.
            initBackupSchedule();

            // Runs the sleep, status and battery checks once right away; addSystemChecks has
            // already registered them for later periodic runs.
            systemSleepCheck.performCheck();
            statusCheck.performCheck();
            batteryCheck.performCheck();

            addConfigListeners();

            // Subscribes the @Subscribe methods to the service event bus; start subscribes to the
            // system event bus separately.
            app.getEventBus().register(this);

            // Throws CommandException when the runtime or the adapter is missing; the catch below
            // logs it and the V3 scan stats, active mode and exclusion steps are skipped.
            registerV3(socialNetModel);

            populateV3ScanStats();

            // Starts in the user-present throttle mode until a UserActivityEvent says otherwise.
            setActive();
            // true tells the backup sets manager this is the setup call; settings changes pass
            // false.
            setPreservationCloudExclusions(true);

        } catch (final Throwable e) {
            log.error("Problem setting up BackupController! ", e);
        } finally {
            log.info("BackupController.setup(): EXIT");
        }
    }

    @Override
    public void wakeupSelector(final WakeupCode wakeupCode) {
        super.wakeupSelector(wakeupCode);
        // A new backup run window can leave scan times outside it, so backup set config is
        // re-validated after the base wakeup.
        if (WakeupCode.BackupRunWindowChanged.equals(wakeupCode)) {
            validateBackupConfig();
        }
    }

    /**
     * Normalizes each backup set. Without the advanced-settings permission the scan interval is
     * raised to at least 86,400,000 ms (24 hours). A scan time outside the run window is moved to
     * the window's start. Config is saved once, and only if a value changed.
     */
    void validateBackupConfig() {
        boolean saveConfig = false;
        final ILicense lic = app.getModel().getLicense();
        final Collection<BackupSetConfig> sets = app.getConfig().serviceBackup.backup.backupSets.values();
        for (BackupSetConfig set : sets) {
            final RunWindow window = set.backupRunWindow.getValue();
            final String scanTime = set.scanTime.getValue();
            // A null interval counts as 24 hours here, so it is never raised and stays null in
            // config.
            long interval = set.scanInterval.getValue() != null ? set.scanInterval.getValue() : 86400000L;

            // Example: an interval of 3,600,000 ms (one hour) under a license without advanced
            // settings is stored as 86,400,000.
            if (!lic.isAuthorized(Permissions.Backup.ADVANCED_SETTINGS) && (interval < 86400000L)) {
                set.scanInterval.setValue(86400000L);
                saveConfig = true;
            }

            // Reads the interval again, so a value raised just above is the one checked against
            // the window.
            if (!CPRule.isScanTimeWithinBackupSchedule(window, set.scanInterval.getValue(), scanTime)) {
                set.scanTime.setValue(window.getStartTimeOfDay());
                saveConfig = true;
            }
        }
        if (saveConfig) {
            getApp().saveConfig();
        }
    }

    public void licenseChanged() { // interested in changes to settings permission
        // Re-validation runs first, so settings the new license no longer permits are reset before
        // the base manager sees the license.
        validateBackupConfig();

        final ILicense lic = app.getModel().getLicense();
        log.info("License change: {}", lic);
        super.setLicense(lic);
    }

    void initBackupSchedule() {
        // The run window is set before the schedule starts, so the immediate performCheck already
        // uses the configured window.
        updateScheduleRunWindow();
        schedule.start();
        schedule.performCheck();
    }

    protected long getScanStartupDelay() {
        // Returns 0 on the first run or when any set's scan has never completed, otherwise the
        // configured startup delay setting in milliseconds.
        if (getApp().getModel().getAppState().isFirstRun()) {
            log.info("Scanning immediately because this is the first run.");
            return 0;
        }
        if (anyScansHaveNeverCompleted()) {
            log.info("Scanning immediately because the scan for at least one of the sets has never completed");
            return 0;
        }
        return (long) getApp()
                .getSettingsManager()
                .getGeneralSetting(BackupConstants.FILE_SCAN_STARTUP_DELAY_MILLIS_SETTING);
    }

    private boolean anyScansHaveNeverCompleted() {
        // Sets without scan stats are skipped; a last completed scan date of 0 means that set has
        // never finished a scan.
        for (final Optional<IScanStats> scanStats : getBackupSetsManager().getAllScanStats()) {
            if (scanStats.isPresent() && scanStats.get().getLastCompletedScanDate() == 0) {
                return true;
            }
        }
        return false;
    }

    public boolean shouldDelayScan() {
        // The delay counts from service start, not from now. Example: start at 1,000,000 with a
        // 300,000 ms delay gives 1,300,000, so a check at 1,200,000 delays and one at 1,300,000
        // does not.
        final long delayUntil = getScanStartupDelay() + getApp().getStartTimeInMillis();
        return Time.getNowInMillis() < delayUntil;
    }

    @Override
    public void tearDown() {
        // The base teardown runs first, then the registrations made in setUp are removed. A
        // failure to shut down the entity check is only logged, so the remaining steps still run;
        // the manifest manager pool is torn down last.
        super.tearDown();
        removeConfigListeners();
        app.getModel().getCopyQueue().removeListener(listener);
        removeSystemChecks();
        try {
            entityCheck.shutDown();
        } catch (final Exception e) {
            log.warn("Failed to cleanly shutdown BackupEntityCheckService, {}", e);
        }

        app.getEventBus().unregister(this);

        if (v3EventAdapter != null) {
            v3EventAdapter.unregister();
            v3EventAdapter = null;
        }

        ManifestManagerPool.teardown();
    }

    /**
     * Each of the eight config values notifies the inherited listener with the event class handled
     * by the matching handleEvent overload at the end of this class. removeConfigListeners must
     * remove the same eight.
     */
    private void addConfigListeners() {
        final ServiceConfig config = app.getConfig();
        config.serviceBackup.warningEmailEnabled.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
        config.serviceBackup.minutesUntilWarning.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
        config.serviceBackup.severeEmailEnabled.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
        config.serviceBackup.minutesUntilSevere.addListener(listener, ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent.class);
        config.serviceBackup.inboundRunWindow.addListener(listener, ServiceBackupConfig.Events.InboundRunWindowModifiedEvent.class);
        config.serviceBackup.backup.manifestPath.addListener(listener, BackupConfig.Events.ManifestPathModifiedEvent.class);
        config.serviceBackup.backup.backupSets.addListener(listener, BackupConfig.Events.BackupSetsModifiedEvent.class);
        config.serviceBackup.minimumBatteryPercent.addListener(listener, ServiceBackupConfig.Events.BatteryPercentModifiedEvent.class);
    }

    private void removeConfigListeners() {
        final ServiceConfig config = app.getConfig();
        config.serviceBackup.warningEmailEnabled.removeListener(listener);
        config.serviceBackup.minutesUntilWarning.removeListener(listener);
        config.serviceBackup.severeEmailEnabled.removeListener(listener);
        config.serviceBackup.minutesUntilSevere.removeListener(listener);
        config.serviceBackup.inboundRunWindow.removeListener(listener);
        config.serviceBackup.backup.manifestPath.removeListener(listener);
        config.serviceBackup.backup.backupSets.removeListener(listener);
        config.serviceBackup.minimumBatteryPercent.removeListener(listener);
    }

    /**
     * Registers six checks with the system watcher and schedules the entity check at the
     * configured frequency, in the setting's target time unit.
     */
    private void addSystemChecks() {
        SystemWatcher.addSystemCheck(schedule);
        SystemWatcher.addSystemCheck(statusCheck);
        SystemWatcher.addSystemCheck(capacityCheck);
        SystemWatcher.addSystemCheck(restoreCheck);
        SystemWatcher.addSystemCheck(systemSleepCheck);
        SystemWatcher.addSystemCheck(batteryCheck);
        // The frequency is read only here, so a later change of the setting has effect only when
        // checks are added again.
        long checkFrequency = (long) getApp()
                .getSettingsManager()
                .getGeneralSetting(CHECK_FREQ_SETTING);
        entityCheck.addCheck(this, checkFrequency, CHECK_FREQ_SETTING.getTargetTimeUnit());
    }

    private void removeSystemChecks() {
        SystemWatcher.removeSystemCheck(schedule);
        SystemWatcher.removeSystemCheck(statusCheck);
        SystemWatcher.removeSystemCheck(capacityCheck);
        SystemWatcher.removeSystemCheck(restoreCheck);
        SystemWatcher.removeSystemCheck(systemSleepCheck);
        SystemWatcher.removeSystemCheck(batteryCheck);
        entityCheck.removeCheck();
    }

    public CPService getApp() {
        return app;
    }

    /**
     * Wraps each computer that may back up to this one as a BackupComputer with its allotment and
     * manifest path. Creating them can write a default manifest path into config through
     * getManifestPath.
     */
    private Collection<IBackupIdentity> getPossibleSourceComputers() {
        final List<IBackupIdentity> sources = new ArrayList<>();
        final SocialNetworkModel sm = app.getModel().getSocial();
        final Collection<Computer> computers = sm.getComputers();
        for (Computer c : computers) {
            if (isPossibleBackupSource(c)) {
                final BackupComputer bc = createBackupComputer(c);
                sources.add(bc);
            }
        }
        return sources;
    }

    private boolean isPossibleBackupSource(final Computer c) {
        // Order matters: authority computers are never sources and this computer always is. A
        // child that is an available target also is; any other computer counts only if its user is
        // offered.
        if (c.isCpc()) {
            return false;
        }
        if (c.isSelf()) {
            return true;
        }
        if (c.isChild() && c.isAvailableTarget()) {
            return true;
        }
        return app.getModel().getSocial().getUser(c.getUserId()).isOffered();
    }

    /**
     * Collects every computer that passes isAvailableTarget, wrapped through createBackupComputer
     * like the sources above.
     */
    private Collection<IBackupIdentity> getAvailableTargetComputers() {
        final List<IBackupIdentity> targets = new ArrayList<>();
        final Collection<Computer> computers = app.getModel().getSocial().getComputers();
        for (Computer c : computers) {
            if (isAvailableTarget(c)) {
                final BackupComputer bc = createBackupComputer(c);
                targets.add(bc);
            }
        }
        return targets;
    }

    public boolean isTarget(final Computer c) {
        // True when any backup set in config names the computer's guid as a destination.
        return app.getConfig().serviceBackup.backup.backupSets.isDestination(c.getGuid());
    }

    public boolean isAvailableTarget(final Computer c) {
        // Self and restore servers are always available targets; otherwise the computer's own flag
        // decides, and authority computers count even without it.
        if (c.isSelf()) {
            return true;
        }
        if (c.isRestoreServer()) {
            return true;
        }
        return c.isAvailableTarget() || c.isCpc();
    }

    public boolean isBeingMoved(final IBackupServer backupSource) {
        // currentJob is read once into a local, so the null and running checks and the guid match
        // all apply to the same job object.
        final SourceManifestCopyJob job = currentJob;
        if ((job == null) || !job.isRunning()) {
            return false;
        }
        // A source is being moved only when both its source and target guids match the running
        // job.
        if (job.getSourceGuid() == backupSource.getSourceId() && job.getTargetGuid() == backupSource.getTargetId()) {
            log.info("BackupSource is being moved. " + backupSource);
            return true;
        }
        return false;
    }

    public void watcherUnavailable() {
        log.warn("Realtime file watcher is NOT AVAILABLE");
    }

    /**
     * Computes SAFE, WARNING or SEVERE from the newest backup time among in-use destinations.
     * While scanning, the stored status is kept. Any in-use destination that is backing up or
     * complete returns SAFE at once. Otherwise the minutes since the newest backup, less sleep
     * minutes, are compared with the grace periods. Failures are logged and return the status
     * reached so far, and the finally block logs the result.
     */
    public CPRule.BackupStatus determineCurrentBackupStatus() {
        final long now = Time.getNowInMillis();

        CPRule.BackupStatus newStatus = CPRule.BackupStatus.SAFE;
        String reason = "Unknown";
        String timestamps = null;

        try {
            final StringBuilder times = new StringBuilder("BackupStatus lastCompletedCheckTimestamps are [ ");
            final boolean scanning = getBackupSetsManager().isScanInProgress();
            if (scanning) {
                reason = "Scanning...";
                newStatus = app.getConfig().serviceBackup.backupStatus.get();
                return newStatus;
            }

            final Collection<Optional<IScanStats>> allScanStats = getBackupSetsManager().getAllScanStats();

            // We are safe if any destination is safe.
            String targetIdPair = "";
            // Starting from Long.MIN_VALUE lets the first in-use destination's timestamp replace
            // it, whatever its value.
            long lastBackupTime = Long.MIN_VALUE;
            final List<IBackupClient> targets = getBackupClients();
            for (IBackupClient target : targets) {
                // Archive stats are initialized for every client, in use or not, before the in-use
                // check skips the rest.
                target.initArchiveStats();
                final BackupClientStats stats = target.getStats();
                if (!target.isUsingForBackup()) {
                    continue;
                }

                if (target.isBackingUp()) {
                    reason = "Active backup.";
                    return CPRule.BackupStatus.SAFE;
                }

                if (CPClientRule.isBackupComplete(stats, allScanStats, false)) {
                    reason = "Backup complete.";
                    return CPRule.BackupStatus.SAFE;
                }

                final long targetLastBackupTime = target.getLastBackupTimestamp();
                if (lastBackupTime < targetLastBackupTime) {
                    lastBackupTime = targetLastBackupTime;
                    targetIdPair = target.getIdPair();
                }

                // Non-positive timestamps are written raw, since they do not format as times.
                times.append(target.getIdPair()).append("=").append((targetLastBackupTime > 0) ? Time.getTimeString(targetLastBackupTime)
                        : ("" + targetLastBackupTime)).append(", ");
            }
            times.append(" ]");

            // Times below this constant count as no usable backup. Exactly -1 gives the
            // not-yet-started reason; any other low value, such as Long.MIN_VALUE when no in-use
            // destination was seen, gives the no-destination reason. Both keep the default SAFE
            // status.
            if (lastBackupTime < 1160788137605L) {
                // no usable last backup time on any destination
                if (lastBackupTime == -1) {
                    reason = "Backup hasn't yet started on any destinations.";
                    return newStatus; // this will be SAFE
                }

                // no destination is selected for backup
                reason = "No backup destination selected.";

                // stays with default SAFE status
                return newStatus;
            }

            // Sleep minutes come from the sleep check, which the backup started and stopped
            // handlers reset.
            final int sleep = systemSleepCheck.getSleepMinutes();
            // Example: last backup 600 minutes ago with 120 sleep minutes gives 480; with warning
            // 360 and severe 1440 the status is WARNING.
            final int minutes = (int) ((now - lastBackupTime) / 60000L) - sleep;
            // A disabled email alert yields Integer.MAX_VALUE minutes, so that level can never be
            // reached.
            final int warning = determineCurrentBackupStatusWarningGracePeriod();
            final int severe = determineCurrentBackupStatusSevereGracePeriod();
            if (minutes < warning) {
                newStatus = CPRule.BackupStatus.SAFE;
            } else if (minutes < severe) {
                newStatus = CPRule.BackupStatus.WARNING;
            } else {
                newStatus = CPRule.BackupStatus.SEVERE;
            }

            final String elapsedDuration = Time.getElapsedTimeString(minutes * 60000L);
            final String warningDuration = Time.getElapsedTimeString(warning * 60000L);
            final String severeDuration = Time.getElapsedTimeString(severe * 60000L);
            final String sleepDuration = Time.getElapsedTimeString(sleep * 60000L);
            // Argument {4} is the destination pair of the newest backup, so it is placed first in
            // the text although passed last.
            reason = MessageFormat.format("Last backup between {4} was {0} ago  (warning={1}, severe={2}, sleep={3}).", elapsedDuration,
                                                    warningDuration, severeDuration, sleepDuration, targetIdPair);
            timestamps = times.toString();
            return newStatus;
        } catch (final Throwable e) {
            log.warn("Unable to properly determine backup status, " + e, e);
            return newStatus;
        } finally {
            log.info("BackupStatus is {}.  {}", newStatus, reason);
            if (timestamps != null) {
                log.info(timestamps);
            }
        }
    }

    /**
     * Warning grace period in minutes, or Integer.MAX_VALUE when the warning email is off; the
     * severe period below follows the same rule.
     */
    private int determineCurrentBackupStatusWarningGracePeriod() {
        final ServiceBackupConfig c = getApp().getConfig().serviceBackup;
        final boolean email = c.warningEmailEnabled.getValue();
        return email ? c.minutesUntilWarning.getValue() : Integer.MAX_VALUE;
    }

    private int determineCurrentBackupStatusSevereGracePeriod() {
        final ServiceBackupConfig c = getApp().getConfig().serviceBackup;
        final boolean email = c.severeEmailEnabled.getValue();
        return email ? c.minutesUntilSevere.getValue() : Integer.MAX_VALUE;
    }

    public long getLastBackupTimestamp() {
        // Starts at -1, which is returned when no in-use destination exists or none reports a
        // later time.
        long lastBackupTime = -1;
        for (IBackupClient target : getBackupClients()) {
            final BackupStats stats = target.getStats();
            if (!target.isUsingForBackup()) {
                continue;
            }
            // A destination backing up right now reports the current time instead of its stored
            // timestamp.
            if (target.isBackingUp()) {
                return Time.getNowInMillis();
            }
            if (lastBackupTime < stats.getLastBackupTimestamp()) {
                lastBackupTime = stats.getLastBackupTimestamp();
            }
        }
        return lastBackupTime;
    }

    /**
     * Builds the UI summary. Activity values are added as BackupStatsSummary.Activity flags. SENDING
     * is set only for an in-use target that is backing up, and once it is set no later target can
     * replace the chosen backup stats.
     */
    public BackupStatsSummary getBackupStatsSummary() {
        final BackupStatsSummary summary = new BackupStatsSummary();

        if (app.getModel().isAuthorized()) {
            summary.addActivities(64);
        }

        if (schedule.isRunning()) {
            summary.addActivities(BackupStatsSummary.Activity.STARTED);
        }
        if (getBackupSetsManager().isScanInProgress()) {
            summary.addActivities(BackupStatsSummary.Activity.SCANNING);
        }

        summary.setSystemBusy(schedule.isSystemBusy());
        summary.setBatteryBlocked(isBatteryBlocked());

        // Totals sum every set with present scan stats; absent stats add nothing.
        final Collection<Optional<IScanStats>> allScanStats = getBackupSetsManager().getAllScanStats();
        int totalFiles = 0;
        long totalSize = 0;
        for (Optional<IScanStats> stats : allScanStats) {
            if (stats.isPresent()) {
                totalFiles += stats.get().getTotalFiles();
                totalSize += stats.get().getTotalSize();
            }
        }
        summary.setSendingTotalNumFiles(totalFiles);
        summary.setSendingTotalNumBytes(totalSize);

        // leastTodo holds the smallest non-negative remaining count among candidate targets.
        // resumeTimestamp holds the earliest resume time, with -1 meaning none seen yet.
        int leastTodo = Integer.MAX_VALUE;
        long resumeTimestamp = -1;
        final List<IBackupClient> targets = getBackupClients();
        for (int i = 0; i < targets.size(); i++) {
            final IBackupClient tgt = targets.get(i);
            final BackupClientStats tgtStats = tgt.getStats();

            if (resumeTimestamp != 0) {
                final Collection<FileTodoStats> allTodoStats = tgtStats.getAllFileTodoStats();
                for (FileTodoStats todoStats : allTodoStats) {
                    // use the earliest resumeTimestamp
                    if ((resumeTimestamp != -1) && (resumeTimestamp <= todoStats.getResumeTime())) {
                        continue;
                    }
                    // Example: resume times 7000 and then 4000 leave 4000; a later 9000 is skipped
                    // by the check above.
                    resumeTimestamp = todoStats.getResumeTime();
                }
            }

            // Any target that is validating adds the flag; unlike SENDING it does not stop later
            // targets from being read.
            if (tgtStats.isValidating()) {
                summary.addActivities(BackupStatsSummary.Activity.VALIDATING);
            }

            if (!summary.isActivities(BackupStatsSummary.Activity.SENDING) && tgt.isUsingForBackup()) {
                if (tgtStats.isBackingUp()) {
                    summary.addActivities(BackupStatsSummary.Activity.SENDING);
                }

                // Only in-use targets reach here, and only while no earlier target has set
                // SENDING.
                final BackupUsageStats usageStats = tgtStats.getOverallUsageStats();
                final int remaining = usageStats.getNumRemainingFilesToBackup();
                // Stats are taken from the first target, from the target that just set SENDING, or
                // from a target with fewer files remaining. Example: in-use targets with 500 and
                // then 200 remaining end with the second target's stats and leastTodo=200.
                if (i == 0 || summary.isActivities(BackupStatsSummary.Activity.SENDING) || ((remaining < leastTodo) && (remaining > -1))) {
                    // A remaining count of -1 is unknown and never becomes leastTodo, though stats
                    // can still be taken from the first target or from a SENDING one.
                    if (usageStats.getNumRemainingFilesToBackup() > -1) {
                        leastTodo = usageStats.getNumRemainingFilesToBackup();
                    }

                    summary.setBackupStats(tgtStats, getLicense());
                }
            }

            // Keeps the newest last-backup time of all targets, in use or not.
            if (summary.getLastBackupTime() < tgtStats.getLastBackupTimestamp()) {
                summary.setLastBackupTime(tgtStats.getLastBackupTimestamp());
            }
            // Only the first target found restoring remotely is reported as the restore source.
            if (tgt.isRemoteRestoring() && !summary.isActivities(BackupStatsSummary.Activity.RESTORING_FROM)) {
                summary.addActivities(BackupStatsSummary.Activity.RESTORING_FROM);
                summary.setRestoringFromComputer(tgt.getTargetId());
            }
        }

        if (resumeTimestamp != -1) {
            summary.setResumeSystemTime(resumeTimestamp);
        }
        // The status shown is the stored config value, not a fresh calculation.
        final CPRule.BackupStatus sts = app.getConfig().serviceBackup.backupStatus.get();
        summary.setBackupStatus(sts);

        // Only the first source backing up to this computer is reported as RECEIVING.
        for (IBackupServer src : getBackupServers()) {
            if (!src.isBackingUp()) {
                continue;
            }
            summary.addActivities(BackupStatsSummary.Activity.RECEIVING);
            summary.setReceivingComputer(src.getSourceId());
            break;
        }
        return summary;
    }

    /**
     * Replays current state to the requester: started messages for connected clients that are
     * backing up or restoring and for connected sources backing up, then scan started or scan
     * stats for each backup set. Each message is also broadcast when the request came over a
     * legacy HTTP session.
     */
    public void resendMessages(IMessage request) {
        log.trace("resendBackupMessages() called");

        final List<IBackupClient> targets = getBackupClients();
        for (IBackupClient tgt : targets) {
            if (!tgt.isConnected()) {
                continue;
            }

            if (tgt.isBackingUp()) {
                // The flag is true for this computer's outgoing backups here and false for inbound
                // sources in the loop below.
                final BackupStartedMessage responseMsg = new BackupStartedMessage(tgt.getSourceId(), tgt.getTargetId(), true);
                getApp().getUI().sendMessage(request, responseMsg);
                sendBroadcastToLegacyHttpSession(request, responseMsg);
            }
            if (tgt.isRemoteRestoring()) {
                final RestoreStartedMessage responseMsg = new RestoreStartedMessage(tgt.getSourceId(), tgt.getTargetId(), true);
                getApp().getUI().sendMessage(request, responseMsg);
                sendBroadcastToLegacyHttpSession(request, responseMsg);
            }
        }
        for (IBackupServer src : getBackupServers()) {
            if (!src.isConnected() || !src.isBackingUp()) {
                continue;
            }

            final BackupStartedMessage responseMsg = new BackupStartedMessage(src.getSourceId(), src.getTargetId(), false);
            getApp().getUI().sendMessage(request, responseMsg);
            sendBroadcastToLegacyHttpSession(request, responseMsg);
        }
        for (BackupSetConfig set : getConfig().backupSets.values()) {
            // Sets without scan stats send nothing.
            final Optional<IScanStats> scanStats = getScanStats(set.getId());
            if (!scanStats.isPresent()) {
                continue;
            }

            // Scan started is sent only when the set's stats say scanning and the manager confirms
            // a scan is running; otherwise current stats go out.
            if (scanStats.get().isScanning() && getBackupSetsManager().isScanInProgress()) {
                final ScanStartedMessage responseMsg = new ScanStartedMessage(scanStats);
                getApp().getUI().sendMessage(request, responseMsg);
                sendBroadcastToLegacyHttpSession(request, responseMsg);
            } else {
                final ScanStatsMessage responseMsg = new ScanStatsMessage(scanStats);
                getApp().getUI().sendMessage(request, responseMsg);
                sendBroadcastToLegacyHttpSession(request, responseMsg);
            }
        }
    }

    // Broadcasts the message when the request came from a legacy HTTP session
    private void sendBroadcastToLegacyHttpSession(final IMessage request, final IMessage message) {
        // A null request sends no extra broadcast.
        if (request != null) {
            final ISession session = ISession.from(request);
            if (session instanceof LegacyHttpSession) {
                getApp().getUI().sendBroadcast(message);
            }
        }
    }

    @Override
    public void start() {
        // The connect worker starts only if not already running. The system event bus subscription
        // here is undone in stop.
        super.start();
        if (!connectWorker.isRunning()) {
            connectWorker.start();
        }
        app.getUI().sendBackupStatsSummary();
        systemEventBus.register(this);
    }

    @Override
    public void stop() {
        // Stops the connect worker and unsubscribes from the system event bus after the base stop.
        super.stop();
        connectWorker.stop();
        app.getUI().sendBackupStatsSummary();
        systemEventBus.unregister(this);
    }

    public void shutdownRestore() {
        // Each backup client is asked to shut down its restore.
        List<IBackupClient> backupClients = getBackupClients();
        for (IBackupClient backupClient : backupClients) {
            backupClient.shutdownRestore();
        }
    }

    public void wakeupConnector(final boolean clearStartupDelay) {
        // true clears the connect worker's startup delay; toggleBackupComputers passes false.
        connectWorker.wakeup(clearStartupDelay);
    }

    @Override
    public void setRequestedBackupTarget(final IBackupClient target, final Long backupSetId) {
        // The history entry is written after the base manager has recorded the request.
        super.setRequestedBackupTarget(target, backupSetId);
        history.backupRequested(target, backupSetId);
    }

    public void resetBackupStatusCheck() {
        statusCheck.performCheck();
    }

    private void backupActivity(final IBackupEntity entity) {
        // When a client is backing up while the stored status is not SAFE, the status check reruns
        // at once instead of waiting for its next periodic run.
        if ((entity != null) && entity.isBackupClient() && entity.isBackingUp()) {
            final ServiceBackupConfig config = app.getConfig().serviceBackup;
            final CPRule.BackupStatus configStatus = config.backupStatus.get();
            if (!configStatus.equals(CPRule.BackupStatus.SAFE)) {
                statusCheck.performCheck();
            }
        }
        // A null entity refreshes stats for all entities; the summary and app log are updated
        // either way.
        if (entity != null) {
            app.getUI().sendBackupStats(null, entity);
        } else {
            app.getUI().sendAllBackupStats();
        }
        app.getUI().sendBackupStatsSummary();
        app.writeAppLog();
    }

    public void checkRestore(final long restoreId, final String fileName) {
        // Registers the check file for a restore id; createRestoreJob reads and removes the entry
        // for restore-tool jobs.
        restoreCheckFileMap.put(restoreId, fileName);
    }

    /**
     * Validates a restore job and queues it; returns an error enum on failure and empty on
     * success. For restore-tool jobs, the check file from checkRestore must exist and its owner
     * becomes the job's user name. A given restore path must exist, have enough free space and
     * pass a write test. Any other Throwable maps to Global.SYSTEM.
     */
    public Optional<Enum<?>> createRestoreJob(final RestoreJob job) {
        final long restoreId = job.getRestoreId();

        try {
            try {
                if (job.isUsingRestoreTool()) {
                    final String testFileName = restoreCheckFileMap.get(restoreId);
                    // No registered check file means checkRestore was not called for this id, and
                    // the job is refused.
                    if (testFileName == null) {
                        log.info("No testfile name found for restoreId={}", restoreId);
                        return Optional.of(CPErrors.Global.PERMISSION_DENIED);
                    }

                    final File testFile = fileUtilityService.newFile(testFileName);
                    if (!testFile.exists()) {
                        log.info("restore check file does not exist.  file={}", testFile);
                        return Optional.of(CPErrors.Global.PERMISSION_DENIED);
                    }

                    // A missing owner also refuses the job, since the job would have no user name.
                    final Optional<String> userName = fileUtilityService.getOwner(testFile.toPath());
                    log.debug("Setting restore job user to \"{}\"", userName);
                    if (userName.isPresent()) {
                        job.setUserName(userName.get());
                    } else {
                        log.warn("Failed to create restore job.  Could not get username for restore check file.  file={}", testFileName);
                        return Optional.of(CPErrors.Global.PERMISSION_DENIED);
                    }

                    if (!testFile.delete()) {
                        log.warn("Unable to delete restore check file. file={}", testFileName);
                        // just move on. this shouldn't stop the restore even if delete fails
                    }
                }
            } finally {
                // The inner finally removes the check entry on every path, so each registered
                // check file can be used for one attempt only.
                restoreCheckFileMap.remove(restoreId);
            }

            if (StringUtils.isNotBlank(job.getRestorePath())) {
                final File location = fileUtilityService.newFile(job.getRestorePath());
                if (!location.exists()) {
                    log.warn("Restore path path={} does not exist on the file system", location);
                    return Optional.of(CPErrors.Restore.PATH_DOESNT_EXIST);
                }

                final long bytes = job.getNumBytesToRestore();
                final DiskSpace diskSpace = new DiskSpace(location);
                final long freeSpace = diskSpace.getFreeSpace();
                // Example: 5,000,000,000 bytes to restore with 4,000,000,000 free returns NO_SPACE
                // before any write test.
                if (freeSpace < bytes) {
                    log.warn("Unable to restore to path={}, not enough space available (size={}, available={}).",
                            location.getAbsolutePath(),
                            Formatter.getFileSizeString(bytes),
                            Formatter.getFileSizeString(freeSpace));
                    return Optional.of(CPErrors.Restore.NO_SPACE);
                }

                // Any failure of the write test, not only an IO error, is reported as READ_ONLY.
                try {
                    final WriteAccessTest writeTest = new WriteAccessTest(location.getAbsolutePath());
                    writeTest.performTest();
                } catch (final Throwable e) {
                    return Optional.of(CPErrors.Restore.READ_ONLY);
                }
            }

            // addRestore throws for an unknown target or a missing permission; the outer catch
            // turns that into Global.SYSTEM.
            addRestore(job);
        } catch (final Throwable e) {
            log.warn("Unable to start restore. {}", e.getMessage());
            return Optional.of(CPErrors.Global.SYSTEM);
        }
        return Optional.empty();
    }

    public void addRestore(final RestoreJob job) {
        // The target must be known in the social network; server targets also need the Cpd RESTORE
        // permission.
        final Computer target = app.getModel().getSocial().getComputer(job.getTargetId());
        if (target == null) {
            throw new RuntimeException("Unable to restore, unknown target=" + job.getTargetId());
        }
        if (target.isServer() && !app.getModel().getLicense().isAuthorized(Permissions.Cpd.RESTORE)) {
            throw new RuntimeException("Unable to restore, permission denied. Must have " + Permissions.Cpd.RESTORE);
        }

        app.getModel().getRestoreQueue().add(job);

        // The model is saved after adding so the queued job is persisted.
        app.getModel().save();
    }

    /**
     * Completed jobs are removed at once. For an unfinished job the canceled flag is set first;
     * the job leaves the queue only once the stop message reaches a known client. If the client is
     * unknown or sending fails, the canceled job stays queued, and authorizeClient retries the
     * stop message when that target connects.
     */
    public void removeRestore(final long restoreId, RemoveRestoreJobReason reason) {
        final RestoreJob job = app.getModel().getRestoreQueue().get(restoreId);
        if (job != null) {
            if (job.isCompleted()) {
                app.getModel().getRestoreQueue().remove(restoreId, reason);
            } else {
                // we could get here from the UI (someone cancels the restore) or higher up from logout, shutdown.
                // we set the canceled flag so that we don't put it back on the restore queue
                job.setCanceled(true);
                final IBackupClient target = getBackupClient(job.getTargetId());
                if (target != null) {
                    try {
                        target.sendStopRestoreMessage(job);
                        app.getModel().getRestoreQueue().remove(restoreId, reason);
                    } catch (MessageException messageException) {
                        app.getModel().getRestoreQueue().notifyObservers(); // Job cancelled flag needs to be persisted
                        log.info("Failed while sending stop restore message! {}, {}", messageException.getMessage(), this);
                    }
                }
            }
        }
        app.getModel().save();
    }

    /**
     * A resume time of 0 undoes the Long.MAX_VALUE that stopRestore sets. The requested id is set
     * only for the duration of notifyObservers and reset to 0 afterwards, so later queue passes
     * see no requested job.
     */
    public synchronized void startRestore(final long restoreId) {
        final RestoreJob job = app.getModel().getRestoreQueue().get(restoreId);
        job.setResumeTime(0);
        app.getModel().getRestoreQueue().setRequestedRestoreId(restoreId);

        app.getModel().getRestoreQueue().notifyObservers(); // trigger queueRestore - send message
        app.getModel().getRestoreQueue().setRequestedRestoreId(0);
        app.getModel().save();
    }

    public void stopRestore(final long restoreId) {
        final RestoreJob job = app.getModel().getRestoreQueue().get(restoreId);

        // Long.MAX_VALUE puts the job's resume time beyond any real time; startRestore resets it
        // to 0. The model is saved before observers are notified.
        job.setResumeTime(Long.MAX_VALUE);
        app.getModel().save();
        app.getModel().getRestoreQueue().notifyObservers(); // trigger queueRestore
    }

    @Override
    public void handleEvent(final FileBackupDoneEvent event) {
        super.handleEvent(event);
        // Posts a service event for each backed-up file before writing it to the backup files log.
        app.getEventBus().post(new FileBackupDoneServiceEvent(event));
        BackupFilesLogger.info(event);
    }

    @Override
    public void handleEvent(final FileRemoveDoneEvent event) {
        super.handleEvent(event);
        BackupFilesLogger.info(event);
    }

    @Override
    public void handleEvent(final FileRestoreDoneEvent event) {
        super.handleEvent(event);
        // Only restores on a backup client post service events and log restored files; the restore
        // id comes from the entity's remote restore stats.
        if (event.getBackupEntity() instanceof IBackupClient) {
            RestoreFilesLogger.info(event);
            final long restoreId = event.getBackupEntity().getRemoteRestoreStats().getRestoreId();
            final IFileVersion fileVersion = event.getFileVersion();
            app.getEventBus().post(new FileRestoreDoneServiceEvent(restoreId, fileVersion));
        }
    }

    @Override
    public void handleEvent(final FileRestoreFailedEvent event) {
        super.handleEvent(event);
        // As for a finished file, only client-side restores post the failure, keyed by the restore
        // id from the remote restore stats.
        if (event.getBackupEntity() instanceof IBackupClient) {
            final long restoreId = event.getBackupEntity().getRemoteRestoreStats().getRestoreId();
            final IFileVersion fileVersion = event.getFileVersion();
            app.getEventBus().post(new FileRestoreFailedServiceEvent(restoreId, fileVersion));
        }
    }

    public void handleEvent(final ScanStartedEvent event) {
        app.getUI().sendScanStarted(event.getBackupSetId());
        history.scanStarted(event.getBackupSetId());
        // A null entity makes backupActivity refresh stats for every entity.
        backupActivity(null);
    }

    public void handleEvent(final ScanStoppedEvent event) {
        app.getUI().sendScanStopped(event.getBackupSetId());
        history.scanStopped(event.getBackupSetId(), event.isCompleted(), event.getScanStats());
        // The stopped scan is also posted as a preservation event for service-bus subscribers.
        app.getEventBus().post(new PreservationScanStoppedServiceEvent(event));
        backupActivity(null);
    }

    @Override
    public void handleEvent(final ArchiveMaintenanceEvent event) {
        super.handleEvent(event);
        final IBackupEntity entity = event.getBackupEntity();
        app.getUI().sendBackupStats(null, entity);
        history.maintainArchive(entity, event.getStats());
        final ArchiveMaintenanceStats stats = event.getStats();
        // A completed archive reduction can free space, so the capacity check reruns.
        if ((stats != null) && stats.isReductionCompleted()) {
            capacityCheck.performCheck();
        }
    }

    @Override
    public void handleEvent(final CacheMaintenanceEvent event) {
        super.handleEvent(event);
        final IBackupEntity entity = event.getBackupEntity();
        app.getUI().sendBackupStats(null, entity);
    }

    @Override
    public void handleEvent(final BackupReadyEvent event) {
        super.handleEvent(event);
        // An entity becoming ready can make queued restore jobs available to it.
        app.getUI().sendBackupStats(null, event.getBackupEntity());
        queueRestore(); // let our queue check availability
    }

    public void handleEvent(final CorruptionDetectedEvent event) {
        final IBackupEntity entity = event.getBackupEntity();
        // Records the detected corruption with its time, removed file count and bad block count in
        // history.
        history.corruptionDetected(entity, event.getTimestamp(), event.getNumFilesRemoved(), event.getNumBadBlocks());
    }

    /**
     * Order matters: a use start forces a last-connected report, storage-server clients then send
     * the slave version message and wait up to 5 seconds for the reply, and only then does the
     * base manager handle the event.
     */
    @Override
    public void handleEvent(final UsingForBackupEvent event) {
        if (event.isUsing()) {
            sendLastConnectedToAuthority(event.getBackupEntity().getTargetId(), true);
        }
        final IBackupEntity entity = event.getBackupEntity();
        if (entity.isBackupClient()) {
            final PeerConnectInfo pci = app.getModel()
                                           .getPeerNetwork()
                                           .getPeerConnectInfo(ComputerGuid.of(entity.getRemoteId()));
            if ((pci != null) && pci.isStorageServer()) {
                sendAndAwaitCPCSlaveVersionMessage(event, pci);
            }
        }
        super.handleEvent(event);
        app.getUI().sendBackupStats(null, entity); // this message updates the backup stats table
    }

    /**
     * The latch is created before sending, so a reply handled by verifyCPCSlaveVersionMessageSent
     * before the wait starts is not lost. An existing latch for the guid is reused, so concurrent
     * events wait for the same reply. Waiting ends after 5 seconds or on interrupt, and processing
     * continues either way.
     */
    private void sendAndAwaitCPCSlaveVersionMessage(final UsingForBackupEvent event, final PeerConnectInfo pci) {
        final long remoteGuid = pci.getGuid().asPrimitive();
        CountDownLatch latch;
        synchronized (cpcSlaveVersionMessageLatches) {
            if (!cpcSlaveVersionMessageLatches.containsKey(remoteGuid)) {
                cpcSlaveVersionMessageLatches.put(remoteGuid, new CountDownLatch(1));
            }
            latch = cpcSlaveVersionMessageLatches.get(remoteGuid);
        }

        app.getPeer().sendSlaveVersionMessage(pci, event.isUsing());

        try {
            if (!latch.await(5, TimeUnit.SECONDS)) {
                log.debug("CPCSlaveVersionResponseMessage took too long, continuing anyways. event={}, peerConnectInfo={}",
                          event,
                          pci);
            }
        } catch (InterruptedException e) {
            log.debug("Interrupted waiting for CPCSlaveVersionResponseMessage, continuing. event={}, peerConnectInfo={}",
                      event,
                      pci);
        }
    }

    /**
     * Releases and removes the latch for the guid; returns false when nothing is waiting, as for a
     * reply that arrives after its latch has already been released.
     */
    public boolean verifyCPCSlaveVersionMessageSent(long remoteGuid) {
        synchronized (cpcSlaveVersionMessageLatches) {
            if (cpcSlaveVersionMessageLatches.containsKey(remoteGuid)) {
                cpcSlaveVersionMessageLatches.remove(remoteGuid).countDown();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void handleEvent(final BackupStartedEvent event) {
        super.handleEvent(event);
        // A started backup resets sleep tracking, and the idle check runs before UI, history and
        // status are updated.
        systemSleepCheck.reset();
        idleCheck();
        app.getUI().sendBackupStarted(event.getBackupEntity());
        history.backupStarted(event.getBackupEntity(), event.getNumFilesTodo(), event.getNumBytesTodo(), event.getBackupSetId());
        backupActivity(event.getBackupEntity());
        capacityCheck.performCheck(5000L);
    }

    @Override
    public void handleEvent(final BackupStoppedEvent event) {
        super.handleEvent(event);
        systemSleepCheck.reset();
        idleCheck();
        // Completed backups are recorded with BackupStopCode.NONE; other stops carry the event's
        // stop reason code.
        if (event.isCompleted()) {
            app.getUI().sendBackupCompleted(event.getBackupEntity());
            history.backupStopped(event.getBackupEntity(), event.getBackupSetId(), true,
                                  BackupStopCode.NONE, event.getRetries(), event.getNumFailedFiles());
        } else {
            app.getUI().sendBackupStopped(event.getBackupEntity());
            history.backupStopped(event.getBackupEntity(), event.getBackupSetId(), false,
                                  event.getStopReasonCode(), event.getRetries(), event.getNumFailedFiles());
        }
        app.getEventBus().post(new BackupStoppedServiceEvent(event));
        backupActivity(event.getBackupEntity());
        try {
            // The lock must be held to signal; signalAll wakes every thread in waitForEntityToStop
            // so each rechecks its entity.
            entityStoppedLock.lockInterruptibly();
            entityStoppedCondition.signalAll();
        } catch (InterruptedException e) {
            return;
        } finally {
            entityStoppedLock.unlock();
        }
    }

    @Override
    public void handleEvent(final RestoreStartedEvent event) {
        // Client-side restores also report the start to the authority and post a service event;
        // other entities only update UI and history.
        super.handleEvent(event);
        final IBackupEntity entity = event.getBackupEntity();

        app.getUI().sendRestoreStarted(entity);
        app.getUI().sendBackupStats(null, entity);
        app.getUI().sendBackupStatsSummary();
        history.restoreStarted(entity, event.getRestoreJob());
        if (entity instanceof IBackupClient) {
            sendRestoreStatusToAuthority((IBackupClient) entity, false, event.getRestoreJob());
            app.getEventBus().post(new RestoreStartedServiceEvent(event.getRestoreJob()));
        }
    }

    /**
     * Sends only when the authority client is connected, the restore target is not the authority
     * itself and not a cloud target; send failures are logged at debug and ignored.
     */
    private void sendRestoreStatusToAuthority(final IBackupClient target, final boolean completed, final RestoreJob job) {
        final IBackupClient authorityTarget = getAuthorityBackupTarget();
        if ((authorityTarget != null) && authorityTarget.isConnected() && (target.getTargetId() != authorityTarget.getTargetId()) && !target.isCloud()) {
            try {
                authorityTarget.sendMessage(new CPCRestoreStatusMessage(completed, job));
            } catch (Exception e) {
                log.debug("Problem sending restore status to CPC - completed={}, job={}", completed, job);
            }
        }
    }

    @VisibleForTesting
    IBackupClient getAuthorityBackupTarget() {
        // The authority's backup client, found by the authority guid, or null if no client exists
        // for it.
        return getBackupClient(getApp().getCPC().getGuid());
    }

    @Override
    public void handleEvent(final RestoreStoppedEvent event) {
        super.handleEvent(event);
        // Looks up the queued job by the restore id from the stats; a job still queued triggers a
        // save and an observer notification.
        final RestoreJob job = app.getModel().getRestoreQueue().get(event.getRestoreStats().getRestoreId());
        if (job != null) {
            app.getModel().save();
            app.getModel().getRestoreQueue().notifyObservers(); // trigger queueRestore
        }
        final IBackupEntity entity = event.getBackupEntity();
        app.getUI().sendRestoreStopped(entity, event.getRestoreStats(), event.getRestoreJob());
        app.getUI().sendBackupStats(null, entity);
        app.getUI().sendBackupStatsSummary();
        history.restoreStopped(entity, event.getRestoreStats(), event.getRestoreJob(), event.getRestoreJob().getResumeTime());
        if (entity instanceof IBackupClient) {
            // Completion is reported to the authority only for a job still in the queue that is
            // completed, and only for client entities.
            if ((job != null) && job.isCompleted()) {
                sendRestoreStatusToAuthority((IBackupClient) entity, true, job);
            }
            app.getEventBus().post(new RestoreStoppedServiceEvent(event.getRestoreJob()));
        }
        // Rechecks the queue, then wakes waitForEntityToStop the same way the backup-stopped
        // handler does.
        queueRestore(); // check nothing else is queued
        try {
            entityStoppedLock.lockInterruptibly();
            entityStoppedCondition.signalAll();
        } catch (InterruptedException e) {
            return;
        } finally {
            entityStoppedLock.unlock();
        }
    }

    public void handleEvent(final ManifestValidationStartedEvent event) {
        final IBackupEntity backupEntity = event.getBackupEntity();
        // Only refreshes the entity's stats in the UI; the done event below also passes to the
        // base manager first.
        app.getUI().sendBackupStats(null, backupEntity);
    }

    @Override
    public void handleEvent(final ManifestValidationDoneEvent event) {
        super.handleEvent(event);
        final IBackupEntity backupEntity = event.getBackupEntity();
        app.getUI().sendBackupStats(null, backupEntity);
    }

    @Override
    public void handleEvent(final OutOfSpaceEvent event) {
        super.handleEvent(event);
        final IBackupEntity backupEntity = event.getBackupEntity();
        final OutOfSpaceStats oos = event.getOutOfSpaceStats();
        // History is written only when the event carries out-of-space stats; the UI is refreshed
        // either way.
        if (oos != null) {
            history.outOfSpace(backupEntity, oos);
        }
        app.getUI().sendBackupStats(null, backupEntity);
    }

    @Override
    public void handleEvent(final BackupNotReadyEvent event) {
        super.handleEvent(event);
        final IBackupEntity backupEntity = event.getBackupEntity();

        // History records not-ready states only for entities in use for backup.
        if (backupEntity.isUsingForBackup()) {
            history.backupNotReady(backupEntity, event.getNotReadyCode());
        }

        app.getUI().sendBackupStats(null, backupEntity);
    }

    public void handleEvent(final ChildrenFileVersionsEvent event) {
        // Forwards one batch of child file versions with its done flag and the id of the next
        // batch to the UI.
        app.getUI().sendChildrenFileVersions(event.getBackupQueryData(), event.getFileVersionSet(), event.isDone(), event.getBatchNextFileId());
    }

    /**
     * Send all or selected multiple file versions based on query conditions.
     *
     * @param event
     */
    public void handleEvent(final AllVersionsEvent event) {
        app.getUI().sendAllVersions(event.getBackupQueryData(), event.getVersionSet());
    }

    /**
     * Send the contents of a file - version data or metadata.
     *
     * @param event
     */
    public void handleEvent(final FileContentsEvent event) {
        app.getUI().sendFileContents(event.getBackupQueryData(), event.getFileContents());
    }

    /**
     * Logs the error with its stack trace, dumps threads to the logs, runs the dump all CLI
     * command, and then restarts the service.
     */
    public void handleEvent(final OutOfMemoryEvent event) {
        final Object source = event.getSource();
        final OutOfMemoryError oom = event.getOutOfMemoryError();
        final String message = event.getMessage();

        final StringWriter oomStack = new StringWriter();
        final PrintWriter p = new PrintWriter(oomStack, true);
        oom.printStackTrace(p);
        final String m = "OutOfMemoryError occurred...RESTARTING!" + " message=" + message + ", source=" + source + ", oomStack=" + oomStack
                + ". Thread dump executing! Please check the threads log file.";
        log.error(m, new DebugException(m));
        LoggerFactory.getCustomLogger().getThreadDumpLogger().dumpThreadsToComAndThreadLogs();

        app.getRuntime().run(new CliApiCmd("dump all"));

        getApp().restart();
    }

    public void handleEvent(final BackupStatsChangedEvent event) {
        final IBackupEntity entity = event.getBackupEntity();
        app.getUI().sendBackupStats(null, entity);
    }

    public void handleEvent(final BackupUsageStatsEvent event) {
        final IBackupEntity entity = event.getBackupEntity();
        // Usage stats go to the authority only when the event asks for it and the entity is a
        // client. A null message from the factory sends nothing, and send failures are logged at
        // debug.
        if (event.isSendToAuthority() && (entity instanceof IBackupClient)) {
            final IBackupClient authorityTarget = getAuthorityBackupTarget();
            if ((authorityTarget != null) && authorityTarget.isConnected()) {
                try {
                    final IMessage usageMessage = BackupClientV1OrV3MessageFactory.buildBackupClientUsageStatsMessage(entity,
                                                                                                                     event.getBackupUsageStats(),
                                                                                                                     getApp().getModel().getSocial());
                    if (usageMessage != null) {
                        authorityTarget.sendMessage(usageMessage);
                    }
                } catch (Exception e) {
                    log.debug("Unable to send backup usage stats to CPC - usageStats={}, {}", event.getBackupUsageStats(), e);
                }
            } else {
                log.trace("Not sending stats to authority. authorityTarget={} isConnected={}",
                          authorityTarget,
                          (authorityTarget != null) && authorityTarget.isConnected());
            }
        }
    }

    /**
     * Records whether the changed data key matches, along with the manifest path, in history.
     */
    public void handleEvent(final DataKeyChangedEvent event) {
        final IBackupEntity backupEntity = event.getBackupEntity();
        final boolean match = event.isMatch();
        final String manifestPath = event.getManifestPath();
        history.dataKeyChanged(backupEntity, match, manifestPath);
    }

    public void handleEvent(final DataKeyChecksumFailedEvent event) {
        final IBackupEntity backupEntity = event.getBackupEntity();
        final String manifestPath = event.getManifestPath();
        history.dataKeyChecksumFailed(backupEntity, manifestPath);
    }

    /**
     * Sends a last-connected message for targetGuid through the authority client's session. Forced
     * sends always go out. An unforced send goes only when the session holds an earlier time older
     * than LAST_CONNECTED_FREQUENCY; the first unforced call only records the time. Example:
     * recorded at T, an unforced call at T+3h sends nothing, one at T+5h sends and records T+5h.
     */
    public final void sendLastConnectedToAuthority(final long targetGuid, final boolean forceSend) {
        final IBackupClient target = getBackupClient(targetGuid);
        if ((target != null) && target.isAuthorized() && target.isUsingForBackup()) {
            final IBackupClient authorityTarget = getAuthorityBackupTarget();
            if ((authorityTarget != null) && authorityTarget.isConnected()) {
                try {
                    final ISession s = authorityTarget.getSession();
                    if (s != null) {
                        final long now = System.currentTimeMillis();
                        boolean okToSend = false;
                        if (forceSend) {
                            okToSend = true;
                        } else {
                            final Optional<Long> prevLastConn = s.getLastConnected(targetGuid);
                            if (prevLastConn.isEmpty()) {
                                s.setLastConnected(targetGuid, now);
                            } else if ((now - prevLastConn.get()) > LAST_CONNECTED_FREQUENCY) {
                                okToSend = true;
                            }
                        }
                        if (okToSend) {
                            authorityTarget.sendMessage(new CPCBackupLastConnectedMessage(targetGuid));
                            s.setLastConnected(targetGuid, now);
                        }
                    }
                } catch (Exception e) {
                    log.debug("Problem sending last connected to CPC - targetGuid={}", targetGuid);
                }
            }
        }
    }

    @Subscribe
    public void onLicensedFeaturesUpdatedServiceEvent(LicensedFeaturesUpdatedServiceEvent event) {
        boolean isAifLicensed = event.isAifLicensed();

        // Applies the licensed flag to every existing backup client; clients created later are not
        // updated by this handler.
        backupClients.values().forEach(bc -> bc.setSendUnencryptedPath(isAifLicensed));
    }

    @Subscribe
    public void onUserActivityEvent(UserActivityEvent event) {
        if (event.isActive()) {
            setActive();
        } else {
            setToIdle();
        }
    }

    @Override
    public void setActive() {
        // Applies the user-present bandwidth as the global write limit; an active throttle rate of
        // 0 marks the schedule busy. A limit of 0 is logged as unlimited.
        super.setActive();
        final long userIsPresentRate = app.getBandwidthRateService().getUserPresentBandwidth();
        super.setGlobalWriteRateLimit(userIsPresentRate);
        final boolean busy = getConfig().activeThrottleRate.getValue() == 0;
        schedule.setSystemBusy(busy);
        final long rateLimit = getGlobalWriteRateLimit();
        String rate = "unlimited";
        if (rateLimit != 0) {
            rate = Formatter.getSizeStringAsBits(rateLimit, com.renrilin.io.Byte.Type.Decimal, false) + "ps";
        }
        log.info("UAW:: User is PRESENT... DTR={}, cpuThrottleRate={}", rate, getConfig().activeThrottleRate.getValue());
    }

    @Override
    public void setToIdle() {
        // Applies the user-away bandwidth, and the schedule is never busy while the user is away.
        super.setToIdle();
        final long userIsAway = app.getBandwidthRateService().getUserAwayBandwidth();
        super.setGlobalWriteRateLimit(userIsAway);
        schedule.setSystemBusy(false);
        final long rateLimit = getGlobalWriteRateLimit();
        String rate = "unlimited";
        if (rateLimit != 0) {
            rate = Formatter.getSizeStringAsBits(rateLimit, com.renrilin.io.Byte.Type.Decimal, false) + "ps";
        }
        log.info("UAW:: User is AWAY... DTR={}, cpuThrottleRate={}", rate, getConfig().idleThrottleRate.getValue());
    }

    /**
     * A set that has never backed up is due now. Otherwise next is now plus the larger of the
     * lower-bound setting and the set's backup frequency. Example: a lower bound of 15 and a
     * frequency of 60 add 60 to now. The backup set id must exist in config.
     */
    public final long calculateNextBackupTimestamp(final Long backupSetId, final boolean hasBackedUp) {
        long next;
        final long now = Time.getNowInMillis();
        final ServiceConfig config = getApp().getConfig();
        if (!hasBackedUp) {
            next = now;
            log.info("getNextBackupTimestamp(): NEVER; RULE: 'next = now'; now={}", new Date(now));
        } else {
            final long changedFileDelay = Math.max(getApp()
                                                           .getSettingsManager()
                                                           .getGeneralSetting(BackupConstants.DEVICE_BACKUP_FREQUENCY_LOWER_BOUND_MINS_SETTING),
                                                   config.serviceBackup.backup.backupSets.get(backupSetId).retentionPolicy.backupFrequency.getValue());
            next = now + changedFileDelay;
            log.info("getNextBackupTimestamp(): REAL-TIME; RULE: 'next = now + changedFileDelay'; next={}, changedFileDelay={}, now={}",
                     new Date(next),
                     changedFileDelay,
                     new Date(now));
        }
        return next;
    }

    @Override
    public void log() {
        super.log();
        schedule.log();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + hashCode() + "[ " + super.toString() + " ]";
    }

    private void updateScheduleRunWindow() {
        // A null inbound run window becomes a default RunWindow, so the schedule always receives
        // one.
        final RunWindow runWindow = Optional.ofNullable(app.getConfig().serviceBackup.inboundRunWindow.getValue())
                                            .orElse(new RunWindow());
        schedule.setRunWindow(runWindow);
    }

    /**
     * Returns the possible sources that belong to the same user as sourceId, excluding sourceId
     * itself unless includeSource is set. An unknown computer logs a warning and returns an empty
     * list.
     */
    protected Collection<IBackupIdentity> getRelatedSourceIdentities(final long sourceId, final boolean includeSource) {
        final Collection<IBackupIdentity> otherComputers = new ArrayList<>();
        final Computer computer = app.getComputer(sourceId);
        if (computer != null) {
            final int userId = computer.getUserId();
            final Collection<IBackupIdentity> allSourceComputers = getPossibleSourceComputers();
            for (IBackupIdentity otherComputer : allSourceComputers) {
                // The assertion is checked only when the JVM runs with assertions enabled; the
                // cast below holds because getPossibleSourceComputers only adds BackupComputer
                // objects.
                assert (otherComputer instanceof BackupComputer);
                final BackupComputer backupComputer = (BackupComputer) otherComputer;
                if ((!includeSource && (computer.getGuid() == otherComputer.getGuid())) || (userId != backupComputer.getComputer().getUserId())) {
                    continue;
                }
                otherComputers.add(otherComputer);
            }
        } else {
            log.warn("Computer not found or no enc user id for sourceId={}", sourceId);
        }
        return otherComputers;
    }

    @Override
    public void modelChanged(final Model model) {
        if (log.isTraceEnabled()) {
            log.trace("modelChanged() called");
        }
        // Model changes are ignored until setup completes.
        if (!isSetUp()) {
            if (log.isDebugEnabled()) {
                log.debug("BackupController is NOT setup...returning");
            }
            return;
        }

        if (model instanceof SocialNetworkModel) {
            final SocialNetworkModel sm = (SocialNetworkModel) model;
            if (log.isDebugEnabled()) {
                log.debug(model.getClass().getSimpleName() + " has changed, updating backup entities.");
            }
            final Collection<User> users = sm.getUsers();
            final Collection<Computer> computers = sm.getComputers();

            final boolean shouldUseV1 = isNetworkUsingV1(sm);
            // getAndSet returns the previous flag while storing the new one, so a change is
            // detected in one step.
            final boolean wasUsingV1 = isUsingV1.getAndSet(shouldUseV1);
            final boolean shouldUseV3 = isNetworkUsingV3(sm);
            final boolean wasUsingV3 = isUsingV3.getAndSet(shouldUseV3);
            // A change in V1 responsibility restarts the scanner; a V3 change is only logged.
            if (wasUsingV1 != shouldUseV1) {
                log.info("V1 scan responsibility changed: wasUsingV1={} shouldUseV1={}", wasUsingV1, shouldUseV1);
                getBackupSetsManager().stopScanner();
                getBackupSetsManager().startScan();
            }
            if (wasUsingV3 != shouldUseV3) {
                log.info("V3 scan responsibility changed: wasUsingV3={} shouldUseV3={}", wasUsingV3, shouldUseV3);
            }
            if (!(isUsingV1.get() || isUsingV3.get())) {
                log.warn("BackupController modelChanged() invalid state: no active scanner");
            }
            log.debug("BackupController modelChanged: isUsingV1={} isUsingV3={}", isUsingV1.get(), isUsingV3.get());

            // Order matters: toggling creates and enables entities, deleting then drops those no
            // longer valid, and updating refreshes manifest paths and allotments of the remaining
            // sources.
            toggleBackupComputers(sm, computers);
            deleteBackupComputers(sm);
            updateBackupComputers(users, computers);
            updateCapacityResults(sm.getCapacityResults());

            // Wakes the selector so it reconsiders entities after the model change.
            wakeupSelector(WakeupCode.ModelChanged);

            // Wake up TrayIcon
            app.getUI().sendAppStateToTray();
        } else if (model instanceof RestoreJobQueue) {
            if (log.isDebugEnabled()) {
                log.debug(model.getClass().getSimpleName() + " has changed.");
            }
            // A restore queue change only reruns queueRestore.
            queueRestore();
        }
    }

    /**
     * Hands available restore jobs to their backup clients and stops or cancels client restores
     * that are no longer wanted. Jobs whose target is unknown are removed from the queue.
     */
    public synchronized void queueRestore() {
        if (DependencyInjectionBridge.getDependency(SocialNetworkService.class).isUpdaterRunning()) {
            log.warnWithDebugStack("Social network is running. Delaying restore start.", new Exception());
        }
        log.trace(getClass().getName(), "queueRestore");

        // Nothing is handed out until the manager has started; the ready and restore-stopped
        // handlers call this again later.
        if (!isStarted()) {
            log.trace("queueRestore() do nothing, not started");
            log.trace(getClass().getName(), "queueRestore");
            return;
        }

        final RestoreJobQueue queue = app.getModel().getRestoreQueue();
        StringBuilder logBuffer = new StringBuilder();
        // The job marked by startRestore, if any, wins over other jobs for the same target
        // computer.
        final RestoreJob requestedJob = queue.getRequested();
        final List<IBackupClient> targets = getBackupClients();

        // first check whether any client's current restore should be canceled or stopped
        for (IBackupClient target : targets) {
            final RestoreJob targetJob = target.getRestoreJob();
            if (targetJob == null) {
                continue;
            }
            // A job canceled, or no longer in the queue, is stopped with true; all other stops
            // pass false.
            if (targetJob.isCanceled() || (queue.get(targetJob.getRestoreId()) == null)) {
                target.stopRestore(true);
                appendQueueRestoreLogLine(logBuffer, targetJob, "CANCEL", "user canceled");
                continue;
            }
            // Example: a client is running job 7 on target 100 while job 9 for target 100 is
            // requested and available; job 7 stops here and job 9 is handed over in the loop
            // below.
            if ((requestedJob != null) && requestedJob.isAvailable(null) && (targetJob.getRestoreId() != requestedJob.getRestoreId())
                    && (targetJob.getTargetId() == requestedJob.getTargetId())) {
                // This job is not the requested, but targets the same computer, so stop it in order to set the new one.
                target.stopRestore(false);
                appendQueueRestoreLogLine(logBuffer, targetJob, "STOP", "user requested another restore");
            } else if (!targetJob.isAvailable(null)) {
                target.stopRestore(false);
                appendQueueRestoreLogLine(logBuffer, targetJob, "STOP", "no longer available");
            }
        }

        if (log.isTraceEnabled() && !logBuffer.isEmpty()) {
            log.traceWithNewlines("Cancel Restores:\n" + "Cancel Restores:\n" + logBuffer);
        }

        boolean wakeupBackupSelector = false;
        logBuffer = new StringBuilder();
        // Second pass over every queued job, in queue order.
        final List<RestoreJob> jobs = queue.list();
        final List<RestoreJob> cleanupJobs = new ArrayList<>();

        // check if any restore job is available for the targets
        for (RestoreJob job : jobs) {
            final IBackupClient target = getBackupClient(job.getTargetId());
            // Jobs whose target has no client are collected and removed from the queue after the
            // loop.
            if (target == null) {
                cleanupJobs.add(job);
                appendQueueRestoreLogLine(logBuffer, job, "REMOVE", "unknown target");
                continue;
            }

            // Unavailable jobs stay queued for a later pass.
            if (!job.isAvailable(logBuffer)) {
                continue;
            }
            if ((requestedJob != null)
                    && requestedJob.isAvailable(null)
                    && (job.getRestoreId() != requestedJob.getRestoreId())
                    && (job.getTargetId() == requestedJob.getTargetId())) {
                // Not the requested job - targets same computer as requested - so just wait (it's been stopped above).
                appendQueueRestoreLogLine(logBuffer, job, "SKIP", "let requested win");
                continue;
            }

            // A client holds one job at a time; an existing job, the same or another, is left in
            // place.
            final RestoreJob existingJob = target.getRestoreJob();
            if (existingJob != null) {
                if (existingJob.equals(job)) {
                    appendQueueRestoreLogLine(logBuffer, job, "SKIP", "already queued");
                } else {
                    appendQueueRestoreLogLine(logBuffer, job, "SKIP", "target already has a job");
                }
                continue;
            }

            // A push restore job carries its data key encrypted for the transport key. When it
            // cannot be decrypted the job is skipped and stays queued, so it never falls through
            // to the fallback below.
            if (job instanceof PushRestoreJob) {
                if (!job.hasDataKey()) {
                    final IArchiveKey dataKey = getDataKeyFromPushRestoreJob((PushRestoreJob) job);
                    if (dataKey != null) {
                        job.setDataKey(dataKey);
                    }
                }
                if (!job.hasDataKey()) {
                    log.warn("Failed to get data key for push restore job! " + job);
                    continue;
                }
            }

            if (!job.hasDataKey()) {
                // Legacy jobs without a data key fall back to the current data key
                log.info("LEGACY SUPPORT: Setting private key for remote restore job=" + job);
                final IArchiveKey dataKey = getDataKey();
                if (dataKey != null) {
                    job.setDataKey(dataKey);
                }
            }
            appendQueueRestoreLogLine(logBuffer, job, "QUEUED", "available");
            // Each job handed to a client sets the flag, and the selector is woken once after the
            // loop.
            target.setRestoreJob(job);
            wakeupBackupSelector = true;
        }
        if (log.isTraceEnabled() && !logBuffer.isEmpty()) {
            log.traceWithNewlines("Queue Restores:\n" + "Queue Restores:\n" + logBuffer);
        }
        if (wakeupBackupSelector) {
            wakeupSelector(WakeupCode.QueueRestore);
        }

        // Removal holds the restore queue's monitor, the same one authorizeClient holds when
        // retrying canceled jobs; the model is saved only if a job was actually removed.
        boolean changed = false;
        RestoreJobQueue restoreQueue = app.getModel().getRestoreQueue();
        synchronized (restoreQueue) {
            for (RestoreJob job : cleanupJobs) {
                final RestoreJob removedJob = queue.remove(job.getRestoreId(), RemoveRestoreJobReason.UNKNOWN_TARGET);
                changed |= (removedJob != null);
            }
        }
        if (changed) {
            app.getModel().save();
        }
        log.trace(getClass().getName(), "queueRestore");
    }

    /**
     * The indices differ from argument order: {3} is the restore id and {2} the target id, and #
     * prints numbers without grouping. Example: QUEUED, available, target 5, job 12 gives "
     * QUEUED (available) - job=12, target=5".
     */
    private void appendQueueRestoreLogLine(final StringBuilder logBuilder, final RestoreJob job, final String action, final String why) {
        final String msg = MessageFormat.format("    {0} ({1}) - job={3,number,#}, target={2,number,#}\n",
                                                action,
                                                why,
                                                job.getTargetId(),
                                                job.getRestoreId());
        logBuilder.append(msg);
    }

    /**
     * Decrypts the job's secure key with the private half of the stored transport key pair. Any
     * failure is logged and returns null, which queueRestore treats as no data key.
     */
    public IArchiveKey getDataKeyFromPushRestoreJob(final PushRestoreJob pushRestoreJob) {
        KeyPair transportKeyPair = transportKeyRepository.get();
        try {
            return PushRestoreCryptoUtils.decryptDataKey(cryptoFallback, transportKeyPair.getPrivate(), pushRestoreJob.getSecureKey());
        } catch (Exception e) {
            log.warn("Problem extracting data key from push restore! " + pushRestoreJob + ", " + e, e);
            return null;
        }
    }

    /**
     * Clients whose computer has left the social network or is no longer an available target are
     * deleted; servers likewise when their computer is no longer a possible source. Child servers
     * are looked up by target id, others by remote id.
     */
    private void deleteBackupComputers(final SocialNetworkModel sm) {
        for (IBackupClient backupEntity : getBackupClients()) {
            final long guid = backupEntity.getRemoteId();
            final Computer c = sm.getComputer(guid);
            if ((c == null) || !isAvailableTarget(c)) {
                log.debug("Deleting unavailable BackupTarget! " + backupEntity);
                deleteBackupClient(backupEntity);
            }
        }
        for (IBackupServer backupEntity : getBackupServers()) {
            final long guid = backupEntity.isChild() ? backupEntity.getTargetId() : backupEntity.getRemoteId();
            final Computer c = sm.getComputer(guid);
            if ((c == null) || !isPossibleBackupSource(c)) {
                log.debug("Deleting non-offered BackupServer! " + backupEntity);
                deleteBackupServer(backupEntity);
            }
        }
    }

    /**
     * Normally the remote computer is the source and this computer the target; for a child that is
     * an available target the roles swap. Example: self 7 and child 42 give BackupId(7, 42); any
     * other computer 42 gives BackupId(42, 7).
     */
    private BackupId getBackupIdForSourceComputer(final Computer c) {
        long sourceGuid = c.getGuid();
        long targetGuid = getSelf().getGuid();
        if (c.isChild() && c.isAvailableTarget()) {
            sourceGuid = getSelf().getGuid();
            targetGuid = c.getGuid();
        }
        return new BackupId(sourceGuid, targetGuid);
    }

    /**
     * For each computer naming a previous guid that is also in the given collection, moves backup
     * use from the previous computer to the new one.
     */
    public void swapBackupComputers(final Collection<Computer> computers) {
        final List<Computer> candidates = getSwapCandidates(computers);
        if ((candidates == null) || candidates.isEmpty()) {
            return;
        }
        for (Computer candidate : candidates) {
            final Long previousGuid = candidate.getPreviousGuid();
            if (previousGuid == null) {
                continue;
            }
            final Computer prev = getComputer(computers, previousGuid);
            if (prev == null) {
                continue;
            }
            swapBackupComputer(prev, candidate);
        }
    }

    private Computer getComputer(final Collection<Computer> computers, final long guid) {
        for (Computer c : computers) {
            if (c.getGuid() == guid) {
                return c;
            }
        }
        return null;
    }

    /**
     * Swaps only when both computers are available targets, the new one is a target and the
     * previous one is not, and both have clients. If the previous client is not in use or the new
     * one already is, nothing moves but the done message is still sent. Otherwise both clients
     * close, the new archive folder is cleared, the old one is renamed onto it, the new client is
     * put in use and a rescan follows. The finally block sends the done message whenever sendDone
     * is set.
     */
    private void swapBackupComputer(final Computer previous, final Computer c) {
        boolean sendDone = false;
        try {
            if (!isAvailableTarget(previous) || !isAvailableTarget(c)) {
                return;
            }
            if (previous.isTarget() || !c.isTarget()) {
                return;
            }

            final IBackupClient prevClient = getBackupClient(previous.getGuid());
            final IBackupClient newClient = getBackupClient(c.getGuid());
            if ((prevClient == null) || (newClient == null)) {
                return;
            }
            if (!prevClient.isUsingForBackup() || newClient.isUsingForBackup()) {
                sendDone = true;
                return;
            }

            log.info("SWAP:: Swapping backup clients. previous=" + previous + ", new=" + c);
            final IBackupEntity.DisconnectReason disconnectReason = IBackupEntity.DisconnectReason.SWAP_BACKUP_CLIENT;
            prevClient.closeEntity(disconnectReason);
            newClient.closeEntity(disconnectReason);

            final File prevManifestPath = fileUtilityService.newFile(prevClient.getArchiveFolderPath());
            final File newManifestPath = fileUtilityService.newFile(newClient.getArchiveFolderPath());
            // Clearing the new folder first leaves the rename target empty; a failed rename is
            // only logged and the swap still completes.
            fileUtilityService.deleteAll(newManifestPath);

            final boolean renamed = prevManifestPath.renameTo(newManifestPath);
            if (renamed) {
                log.info("SWAP:: Renamed cache. prevManifestPath=" + prevManifestPath + ", newManifestPath=" + newManifestPath);
            } else {
                log.warn("SWAP:: Failed to renamed cache! prevManifestPath=" + prevManifestPath + ", newManifestPath=" + newManifestPath);
            }

            newClient.setUsingForBackup(true, false);
            sendDone = true;

            final RescanEvent rs = new RescanEvent(newClient);
            // The rescan of the new client is queued with a 1000 ms delay.
            rs.setDelayMs(1000L);
            sendEvent(rs);

            log.info("SWAP:: DONE swapping backup clients. previous=" + previous + ", new=" + c);
        } finally {
            if (sendDone) {
                final long sourceGuid = getSelf().getGuid();
                final long targetGuid = c.getGuid();
                final long prevTargetGuid = previous.getGuid();
                log.info("SWAP:: Sending done message to CPC. previous=" + previous + ", new=" + c);
                getApp().getPeer().sendCPCRequest(new CPCUsageSwapDoneMessage(sourceGuid, targetGuid, prevTargetGuid));
            }
        }
    }

    /**
     * Returns null, not an empty list, when no computer has a previous guid; swapBackupComputers
     * checks for both.
     */
    private List<Computer> getSwapCandidates(final Collection<Computer> computers) {
        List<Computer> candidates = null;
        for (Computer c : computers) {
            if (c.getPreviousGuid() != null) {
                if (candidates == null) {
                    candidates = new ArrayList<>();
                }
                candidates.add(c);
            }
        }
        return candidates;
    }

    /**
     * For each possible source, finds or creates its server and sets use from
     * BackupComputer.isSource, clearing the reassign alert when used. For each available target,
     * replaces an unused client whose archive type differs from the model, creates a missing
     * client, and sets use from Computer.isTarget. The first configured destination adds the intro
     * alert. Model and config are saved once at the end when any alert changed.
     */
    private void toggleBackupComputers(final SocialNetworkModel sm, final Collection<Computer> computers) {
        boolean alertGenerated = false;
        final AlertModel alerts = app.getModel().getAlerts();
        for (Computer c : computers) {
            if (isPossibleBackupSource(c)) {
                boolean beingUsed = false;
                final BackupId backupId = getBackupIdForSourceComputer(c);
                final BackupComputer bc = createBackupComputer(c);
                IBackupServer source = getBackupServer(backupId);
                if (source == null) {
                    try {
                        source = createBackupServer(bc);
                    } catch (final BackupException e) {
                        log.warn("Unable to create backup source, " + e.getMessage(), e);
                    }
                }
                if (source != null) {
                    final boolean using = bc.isSource();
                    source.setUsingForBackup(using, true);
                    beingUsed = using;
                }
                if (beingUsed) {
                    // |= keeps alertGenerated true once any alert call has reported a change.
                    alertGenerated |= alerts.remove(ReassignIdentityAlert.GUID);
                }
            }
            if (isAvailableTarget(c)) {
                IBackupClient target = this.getBackupClient(c.getGuid());
                // The archive type is compared only for clients that are not in use while their
                // computer is a target.
                if (target != null && !target.isUsingForBackup() && c.isTarget()) {
                    TargetComputerUsage usage = sm.getTargetComputerUsage(target.getSourceId(), target.getTargetId());
                    if (usage != null) {
                        ArchiveType modelArchiveType = usage.getArchiveType();
                        ArchiveType clientArchiveType = target.getArchiveType();
                        if (modelArchiveType != clientArchiveType) {
                            log.info("ArchiveType has changed. Re-init BackupClient. new={}, old={}, target={}",
                                     modelArchiveType, clientArchiveType, target);
                            // Setting target to null makes the block below create a new client for
                            // this computer.
                            deleteBackupClient(target);
                            // so we won't try to use this again
                            target = null;
                        }
                    } else {
                        log.warn("Missing TargetComputerUsage for target={}", target);
                    }
                }
                if (target == null) {
                    final BackupComputer bc = createBackupComputer(c);
                    try {
                        target = createBackupClient(bc);
                        // Backup sets are refreshed when the newly created client starts out in
                        // use.
                        if (target.isUsingForBackup()) {
                            getBackupSetsManager().updateBackupSets();
                        }
                    } catch (final BackupException e) {
                        log.warn("Unable to create backup target, " + e.getMessage(), e);
                    }
                }
                if (target != null) {
                    final boolean using = c.isTarget();
                    target.setUsingForBackup(using, true);
                    if (isTarget(c)) {
                        // The intro alert appears only while HelpNovice.INTRO is not yet recorded
                        // in config.
                        final boolean firstTime = !app.getConfig().helpNovice.is(HelpNovice.INTRO);
                        if (firstTime) {
                            alertGenerated |= alerts.addReplace(new HelpIntroAlert());
                            alertGenerated |= alerts.remove(HelpWelcomeAlert.GUID);
                        }
                    }
                }
            }
        }

        // got here. be sure to post the alerts.
        if (alertGenerated) {
            app.getModel().save();
            alerts.notifyObservers();
            // Recording INTRO here keeps later passes from adding the intro alert again.
            app.getConfig().helpNovice.add(HelpNovice.INTRO);
            getApp().saveConfig();
        }

        // make sure we're connected
        wakeupConnector(false);
    }

    /**
     * For each user's computers, refreshes the manifest path and allotted capacity of an existing
     * server. IO failures are logged per server and do not stop the loop.
     */
    private void updateBackupComputers(final Collection<User> users, final Collection<Computer> computers) {
        for (User user : users) {
            for (Computer computer : computers) {
                if (computer.getUserId() != user.getUserId()) {
                    continue;
                }

                final BackupId backupId = getBackupIdForSourceComputer(computer);
                final IBackupServer backupSource = getBackupServer(backupId);
                if (backupSource != null) {
                    try {
                        final BackupComputer bc = createBackupComputer(computer);
                        final String manifestPath = buildManifestPath(bc);
                        backupSource.updateManifestPath(manifestPath);
                        backupSource.setAllottedCapacity(bc.getAllotted(), bc.isAllottedForAllRelated());
                    } catch (final IOException e) {
                        log.warn("Problem updating a backup source: " + backupSource + ", e=" + e, e);
                    }
                }
            }
        }
    }

    /**
     * Only cloud clients in use are affected. Missing capacity sets QUOTA_REACHED when the client
     * is not already out of space; regained capacity clears the state only when it came from the
     * authority quota, so other out-of-space states remain.
     */
    void updateCapacityResults(final Map<Long, Boolean> capacityResults) {
        for (Long destinationGuid : capacityResults.keySet()) {
            final boolean hasCapacity = capacityResults.get(destinationGuid);

            // got an active destination?
            final IBackupClient backupClient = getBackupClient(destinationGuid);
            if ((backupClient != null) && backupClient.isCloud() && backupClient.isUsingForBackup()) {

                final OutOfSpaceStats oos = backupClient.getStats().getOutOfSpace();
                if (hasCapacity) {
                    // client was flagged out of space by the authority quota but now has space, reset it
                    if (oos != null && oos.isAuthorityDrivenQuota()) {
                        backupClient.setOutOfSpace(null);
                    }
                } else {
                    if (oos == null) {
                        log.info("Hosted destination determined out of space (i.e. quota reached)." + backupClient);
                        backupClient.setOutOfSpace(new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.QUOTA_REACHED));
                    }
                }
            }
        }
    }

    /**
     * Prepares a manifest move for the job and stops it with an error at the first failed check.
     * The destination must be a readable, writable directory passing a write test. For a child
     * source it must not be another child's manifest path. The source archive must exist when the
     * source is in use.
     */
    public void setupMoveManifest(final SourceManifestCopyJob job, final String newArchiveLocation) {
        log.info(String.format("setupMoveManifest; job=%s, path=%s", job, newArchiveLocation));
        final IBackupServer source = getBackupServer(job.getSourceGuid(), job.getTargetGuid());
        if (source == null) {
            log.warn("Unable to move manifest, the source doesn't exist. " + job);
            job.setError(CopyJob.Error.SYSTEM, "source does not exist");
            job.stop(true);
            return;
        }
        final String sourcePath = source.getArchiveFolderPath();
        final CopyJob.CopyTask task = new CopyJob.CopyTask(sourcePath, newArchiveLocation, CopyJob.Option.MOVE);
        job.add(task); // must queue first.
        final File file = fileUtilityService.newFile(newArchiveLocation);
        if (!fileUtilityService.isDirectory(file)) {
            job.setError(CopyJob.Error.DESTINATION_NOT_DIRECTORY);
        } else if (!file.exists()) {
            job.setError(CopyJob.Error.DESTINATION_NOT_FOUND);
        } else if (!file.canRead() || !file.canWrite()) {
            job.setError(CopyJob.Error.DESTINATION_UNAVAILABLE);
        } else {
            try {
                final WriteAccessTest test = new WriteAccessTest(newArchiveLocation);
                test.performTest();
            } catch (final Throwable e) {
                job.setError(CopyJob.Error.DESTINATION_UNAVAILABLE);
            }
        }
        // Any destination error found above stops the job before the source is examined.
        if (job.isError()) {
            job.stop(true);
            return;
        }
        // A child source cannot move onto a folder that any child computer already uses as its
        // manifest path.
        if (source.isChild() && isDrivePathUsed(newArchiveLocation)) {
            log.warn("Unable to move manifest, drive already using location. dst=" + newArchiveLocation);
            job.setError(CopyJob.Error.DRIVE_PATH_ALREADY_USED);
            job.stop(true);
            return;
        }
        final boolean using = source.isUsingForBackup();
        final File manifestFile = fileUtilityService.newFile(sourcePath);
        if (!manifestFile.exists()) {
            if (using) {
                // a source in use for backup must have its archive present
                job.setError(CopyJob.Error.FILE_NOT_FOUND);
            }
            // NOTE: no error when the source is not using for backup
            job.stop(true);
            return;
        }
        try {
            // Read even when the source is not using for backup, so the job gets the archive properties.
            final ITargetArchiveProperties srcProps = source.getServerProperties();
            // Stores the source archive properties on the job; an IO failure stops the job, with
            // an error only when the source is in use.
            job.setSourceManifestProperties(srcProps);
        } catch (final IOException e) {
            if (using) {
                job.setError(CopyJob.Error.FILE_NOT_FOUND);
            }
            job.stop(true);
        }
    }

    /**
     * Own computers get the capacity allocated in their computer config, with
     * allottedForAllRelated false; other users' computers get the user's offered bytes shared
     * across that user's computers (true). The manifest path comes from getManifestPath.
     */
    @VisibleForTesting
    BackupComputer createBackupComputer(final Computer c) {
        final boolean own = c.getUserId() == app.getMyUser().getUserId();
        final User user = app.getModel().getSocial().getUser(c.getUserId());
        final ComputerConfig computerConfig = app.getConfig().socialNetwork.computerConfigs.get(c.getGuid());
        final BackupComputer bc = new BackupComputer(c);
        if (own) {
            bc.setAllotted(computerConfig.allocatedCapacity.getValue(), false);
        } else {
            bc.setAllotted(user.getOfferedBytes(), true);
        }
        final String manifestPath = getManifestPath(c);
        bc.setManifestPath(manifestPath);
        return bc;
    }

    /**
     * Resolves the path from the computer config, then the user config, then the global backup
     * manifest path. When the computer's own entry was blank and it is a source, the resolved path
     * is written back as its default and config is saved. The assertion is checked only with
     * assertions enabled.
     */
    private String getManifestPath(final Computer c) {
        String manifestPath = getManifestPathFromComputerConfig(c);
        if (StringUtils.isBlank(manifestPath)) {
            manifestPath = getManifestPathFromUserConfig(c);
            if (StringUtils.isBlank(manifestPath)) {
                manifestPath = app.getConfig().serviceBackup.backup.manifestPath.getValue();
            }
            // persist the resolved path as the source computer's default manifest path
            if (c != null && c.isSource() && StringUtils.isNotBlank(manifestPath)) {
                final ComputerConfig conf = app.getConfig().socialNetwork.computerConfigs.get(c.getGuid());
                conf.manifestPath.setValue(manifestPath);
                conf.manifestPathDefault.setValue(true);
                getApp().saveConfig();
            }
        }
        assert StringUtils.isNotBlank(manifestPath) : "Unable to determine manifest path for computer; guid="
                + c.getGuid() + ", userId=" + c.getUserId();
        return manifestPath;
    }

    private String getManifestPathFromComputerConfig(final Computer c) {
        if (c != null) {
            final ComputerConfig conf = app.getConfig().socialNetwork.computerConfigs.get(c.getGuid());
            if (conf != null) {
                return conf.manifestPath.getValue();
            }
        }
        return null;
    }

    private String getManifestPathFromUserConfig(final Computer c) {
        if (c != null) {
            final UserConfig userConf = app.getConfig().socialNetwork.userConfigs.get(c.getUserId());
            if (userConf != null) {
                return userConf.manifestPath.getValue();
            }
        }
        return null;
    }

    /**
     * Authority clients need a logged-in authority session; other clients need a config valid for
     * backup. The client then connects through the remote peer's session and a connect message is
     * sent. For a restore server the message carries its destination guid, or the authority guid
     * when it has none; the local connect keeps the original target guid.
     */
    protected void connectClient(final IBackupClient backupClient) {
        if (backupClient.isAuthority()) {
            if (!getApp().getPeer().isCPCLoggedIn()) {
                log.trace("Not logged into CPC, skipping connect to backupClient={}", backupClient);
                return;
            }
        } else if (!backupClient.isConfigValidForBackup()) {
            log.warn("Trying to connect to client with invalid config", new Exception());
            return;
        }
        final long sourceGuid = backupClient.getSourceId();
        long targetGuid = backupClient.getTargetId();
        final long remoteGuid = backupClient.getRemoteId();
        assert targetGuid == remoteGuid;
        final PeerController pc = app.getPeer();
        final RemotePeer remotePeer = pc.getRemotePeer(remoteGuid);
        if (remotePeer != null) {
            final ISession session = remotePeer.getSession();
            if (session != null) {
                connectClient(sourceGuid, targetGuid, session);
                final SocialNetworkModel social = app.getModel().getSocial();
                final Computer target = social.getComputer(targetGuid);
                if (target.isRestoreServer()) {
                    // a restore server connects on behalf of its destination, or the authority if none
                    final Long destinationGuid = target.getDestinationGuid();
                    targetGuid = (destinationGuid != null) ? destinationGuid : social.getCPC().getGuid();
                }
                final IMessage connectMessage = BackupClientV1OrV3MessageFactory.buildBackupClientConnectMessage(backupClient,
                                                                                                                targetGuid);
                pc.sendMessage(remotePeer, connectMessage);
            } else {
                log.warn("RemotePeer's Session is MISSING while connecting backupClient={}", backupClient);
            }
        } else {
            log.warn("RemotePeer is MISSING while connecting backupClient={}", backupClient);
        }
    }

    /**
     * A failed server connect closes the session. On success the remote peer is told the target
     * side is connected, and then the server is authorized.
     */
    protected void connectSource(final long sourceGuid, final long targetGuid, final ISession session, final RemotePeer remotePeer) {
        final boolean connected = connectServer(sourceGuid, targetGuid, session);
        if (!connected) {
            log.warn("FAILED to connect remote source, disconnect! sourceGuid={}", sourceGuid);
            if (session != null) {
                session.close("FAILED to connect remote source, disconnect! sourceGuid=" + sourceGuid);
            }
            return;
        }
        if (remotePeer != null) {
            app.getPeer().sendMessage(remotePeer, new TargetBackupConnectedMessage2(sourceGuid, targetGuid));
        }
        authorizeServer(sourceGuid, targetGuid);
        log.info("BACKUP SOURCE CONNECTED! " + getApp().getMyGuid() + " to source " + sourceGuid);
    }

    /**
     * Rejects unknown computers and computers that are not available targets. A target guid
     * different from the remote guid is mapped through getActualTargetGuid, which throws for any
     * case it does not allow. After base authorization succeeds, the last-connected time and usage
     * stats are sent, and stop messages are retried for canceled restores on this target; each job
     * whose message now goes through is removed.
     */
    @Override
    public IBackupClient authorizeClient(final long remoteGuid, final long sourceGuid, long targetGuid) {
        final Computer remoteComputer = getApp().getModel().getSocial().getComputer(remoteGuid);
        if (remoteComputer == null) {
            log.warn("TargetBackupConnectedMessage: Remote Computer not found! - remoteGuid={}, sourceGuid={}, targetGuid={}",
                     remoteGuid,
                     sourceGuid,
                     targetGuid);
            return null;
        }
        if (targetGuid != remoteGuid) {
            targetGuid = getActualTargetGuid(remoteGuid, targetGuid, remoteComputer);
        }
        if (!isAvailableTarget(remoteComputer)) {
            log.warn("TargetBackupConnectedMessage: Remote Computer not an available target! - remoteComputer={}", remoteComputer);
            return null;
        }
        final IBackupClient backupTarget = super.authorizeClient(remoteGuid, sourceGuid, targetGuid);
        if (backupTarget != null) {
            log.info("BACKUP TARGET CONNECTED! {} ", backupTarget.getIdPair());
            sendLastConnectedToAuthority(targetGuid, true);
            backupTarget.updateAndSendBackupUsageStats(true, false);
            // retry stop messages for restores that were canceled while the target was offline
            final List<RestoreJob> canceledJobs = app.getModel().getRestoreQueue().getCanceledJobsByTarget(backupTarget.getTargetId());
            if (!canceledJobs.isEmpty()) {
                final RestoreJobQueue restoreQueue = app.getModel().getRestoreQueue();
                // Holds the queue's monitor while removing, as queueRestore does for its cleanup.
                synchronized (restoreQueue) {
                    for (RestoreJob job : canceledJobs) {
                        log.debug("Re-attempting to send StopRestoreMessage for canceled restore job {}", job);
                        try {
                            backupTarget.sendStopRestoreMessage(job);
                            restoreQueue.remove(job.getRestoreId(), RemoveRestoreJobReason.REATTEMPT_OFFLINE_CANCEL);
                        } catch (MessageException messageException) {
                            log.info("Failed while sending stop restore message! {}", messageException.getMessage());
                        }
                    }
                }
                app.getModel().save();
            }
        }
        return backupTarget;
    }

    /**
     * Listen for job events.
     */
    public void handleEvent(final JobQueue.JobStartedEvent event) {
        // Any copy job is reported to the UI. For a manifest copy, the source is marked not ready
        // with MANIFEST_MOVED, this thread waits until it stops backing up and restoring, and then
        // its archive files are closed.
        final IJob job = event.getJob();
        if (job instanceof CopyJob) {
            // If the copy job starts, notify the UI.
            final CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
            jobMsg.setJob((CopyJob) job);
            getApp().getUI().sendMessage(null, jobMsg);
        }
        log.info("STARTED " + job);
        if (job instanceof SourceManifestCopyJob) {
            final SourceManifestCopyJob sourceJob = (SourceManifestCopyJob) job;
            final IBackupServer source = getBackupServer(sourceJob.getSourceGuid(), sourceJob.getTargetGuid());
            if (source == null) {
                final DebugException e = new DebugException("Unable to stop source before moving manifest, the source doesn't exist. sourceGuid="
                        + sourceJob.getSourceGuid(), sourceJob);
                log.warn(e.toString(), e);
                currentJob = null;
                return;
            }
            currentJob = sourceJob;
            source.backupNotReady(BackupNotReadyCode.MANIFEST_MOVED);
            waitForEntityToStop(source);
            source.closeArchiveFiles();
        }
    }

    /** Block until the entity has finished backing up and/or restoring. */
    private void waitForEntityToStop(final IBackupEntity entity) {
        // Waits in rounds of up to 35 seconds on the condition the stopped handlers signal,
        // rechecking the entity after each, until it is idle or 30 seconds have passed. A timeout
        // or interrupt only logs a warning and returns, so the caller continues. Example: an
        // entity that never stops wakes after about 35 s, 35,000 ms exceeds 30,000, and the
        // warning is logged.
        if (log.isTraceEnabled()) {
            log.trace("Waiting for BackupEntity to stop running. sourceGuid=" + entity.getIdPair());
        }

        String warn = null;
        try {
            // break stopped leaves the block before the timeout warning is built, so an idle
            // entity logs nothing.
            stopped: { // wait until we are no longer restoring or backing up
                entityStoppedLock.lockInterruptibly();
                final Stopwatch sw = new Stopwatch();
                do {
                    if (!entity.isRemoteRestoring() && !entity.isBackingUp()) {
                        break stopped;
                    }
                    entityStoppedCondition.await(35, TimeUnit.SECONDS);
                } while (sw.getElapsed() < 30000L);
                warn = "Unable to wait for BackupEntity to stop, we have already waited " + Time.getElapsedTimeString(sw.getElapsed()) + ". " + entity.getIdPair();
            }
        } catch (final InterruptedException e) {
            warn = "Unable to wait for BackupSource to stop we were interrupted. " + entity.getIdPair();
        } finally {
            entityStoppedLock.unlock();
        }

        if (StringUtils.isNotBlank(warn)) {
            log.warn(warn);
        }
    }

    public void handleEvent(final JobQueue.JobUpdateEvent event) {
    }

    /**
     * Unfinished jobs are only logged. A finished manifest copy clears currentJob and, unless it
     * failed or was canceled, saves the destination as the computer's custom manifest path when it
     * differs from the old location. The social model is then reloaded, and the old archive is
     * deleted only for CONFLICT_OVERWRITE. The source is marked ready again in finally.
     */
    public void handleEvent(final JobQueue.JobStoppedEvent event) {
        final IJob job = event.getJob();
        if (!job.isDone()) {
            log.info("STOPPED " + job);
            return;
        }
        log.info("COMPLETED " + job);
        if (job instanceof SourceManifestCopyJob) {
            final SourceManifestCopyJob sourceJob = (SourceManifestCopyJob) job;
            currentJob = null;
            // The config to update belongs to the other computer: the target when this computer is
            // the source, otherwise the source.
            final long guid = (sourceJob.getSourceGuid() == app.getMyGuid()) ? sourceJob.getTargetGuid() : sourceJob.getSourceGuid();
            final IBackupServer source = getBackupServer(sourceJob.getSourceGuid(), sourceJob.getTargetGuid());
            try {
                // Save the new location if successfully moved.
                if (!sourceJob.isError() && !sourceJob.isCanceled()) {
                    final ComputerConfig config = getApp().getConfig().socialNetwork.computerConfigs.get(guid);
                    final String oldManifestPath = (source != null) ? source.getArchiveFolderPath() : null;
                    // The old location is the parent of the source's archive folder when the
                    // source exists, else the configured path; when it equals the destination
                    // nothing is saved or deleted.
                    final String oldManifestLocation = (source != null) ? fileUtilityService.newFile(oldManifestPath)
                                                                                            .getParent() : config.manifestPath.getValue();
                    final String newManifestPath = sourceJob.getDestination();
                    if (!Objects.equals(oldManifestLocation, newManifestPath)) {
                        config.manifestPath.setValue(sourceJob.getDestination());
                        config.manifestPathDefault.setValue(false); // a computer with custom location, no longer using the default.
                        getApp().saveConfig();
                        // reload our UI
                        getApp().getModel().getSocial().notifyObservers();
                        // Attempt to delete the old directory that we just moved from if source still present on device
                        if (source != null) {
                            // Only delete if job specified full overwrite of contents
                            final CopyJob.Option option = sourceJob.getOldArchiveRetention();
                            if (CopyJob.Option.CONFLICT_OVERWRITE.equals(option)) {
                                deleteOldBackupArchive(oldManifestPath);
                            } else {
                                log.info("Keep old manifest directory - " + oldManifestPath);
                            }
                        }
                    }
                }
            } finally {
                // done with our copy.
                if (source != null) {
                    source.backupReady(BackupNotReadyCode.MANIFEST_MOVED);
                }
            }
        }
        // Any finished copy job, manifest or not, is reported to the UI.
        if (job instanceof CopyJob) {
            // If the copy job finishes, notify the UI.
            final CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
            jobMsg.setJob((CopyJob) job);
            getApp().getUI().sendMessage(null, jobMsg);
        }
    }

    public void deleteOldBackupArchive(final String oldManifestPath) {
        log.info("Deleting old manifest directory - " + oldManifestPath);
        // Removes the whole old directory tree; a failure is only logged.
        final boolean deleted = fileUtilityService.deleteAll(oldManifestPath);
        if (deleted) {
            log.info("  DELETED - " + oldManifestPath);
        } else {
            log.warn("Unable to delete old manifest directory - " + oldManifestPath);
        }
    }

    /**
     * Points an existing source at the archive in dst: the source is stopped as for a manifest
     * move, dst is saved at once as its custom manifest path, the social model is reloaded, and
     * the source is marked ready. A null source throws.
     */
    public void attach(final IBackupServer src, final String dst) {
        if (src == null) {
            throw new RuntimeException("Unable to attach archive, no BackupSource.");
        }
        log.info("ATTACH existing backup to an archive. src={}, newDir={}", src.getIdPair(), dst);

        src.backupNotReady(BackupNotReadyCode.MANIFEST_MOVED);
        waitForEntityToStop(src);
        src.closeArchiveFiles();

        // The config key is the other computer: the target for a child source, else the source.
        long guid = src.isChild() ? src.getTargetId() : src.getSourceId();
        final ComputerConfig config = getApp().getConfig().socialNetwork.computerConfigs.get(guid);
        config.manifestPath.setValue(dst);
        config.manifestPathDefault.setValue(false); // a computer with custom location, no longer using the default.
        getApp().saveConfigNow();

        // reload our UI
        getApp().getModel().getSocial().notifyObservers();

        // done with our copy.
        src.backupReady(BackupNotReadyCode.MANIFEST_MOVED);
    }

    /**
     * Ignored before setup. Logs history for a key type change and for a new data key, stores all
     * keys through the runtime, caches the new key's checksum on this computer, and applies the
     * stored data key. Clients are revalidated when the type or secure key changed but the data
     * key did not. License and authorization are then pushed again.
     */
    public void setSecurityKey(final SecurityKeyType securityKeyType, final IArchiveKey lDataKey, final IEncryptedArchiveKey lSecureDataKey, final IEncryptedArchiveKey sdkQA) {
        // Set key to database and set the data key
        if (!isSetUp()) {
            log.info("BackupController is not setup when setting security keys. securityKeyType={}, hasDataKey={}, hasSecureDataKey={}, hasSecureDataKeyQA={}",
                    securityKeyType, lDataKey != null, lSecureDataKey != null, sdkQA != null);
            return;
        }

        final ArchiveDataKeys keys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());

        final boolean typeChanged = (keys.getSecurityKeyType() != securityKeyType);
        if (typeChanged) {
            final String oldType = CPText.getString("SecurityKey.Type." + keys.getSecurityKeyType().name());
            final String newType = CPText.getString("SecurityKey.Type." + securityKeyType.name());
            HistoryLogger.info("History.securityKeyTypeUpgraded", oldType, newType);
        }

        String keyChangedMsg = "";
        // A null argument never counts as a change.
        final boolean dataKeyChanged = ((lDataKey != null) && !Objects.equals(lDataKey, keys.getDataKey()));
        if (dataKeyChanged) {
            final String to = lDataKey.getHash().getEncoded();
            final String from = ((keys.getDataKey() != null) ? keys.getDataKey().getHash().getEncoded() : "--");
            keyChangedMsg = ". PrivateKey changed from " + from + " to " + to;
            HistoryLogger.info("History.securityKeyChanged", from, to);
        }
        final boolean secureDataKeyChanged = ((lSecureDataKey != null) && !Objects.equals(lSecureDataKey, keys.getSecureDataKey()));
        final ArchiveDataKeys updatedKeys = app.getRuntime()
                                               .run(new ArchiveDataKeysUpdateApiCmd(securityKeyType,
                                                                                                              lDataKey,
                                                                                                              lSecureDataKey,
                                                                                                              sdkQA));
        log.info("SecurityKeyType is " + securityKeyType + keyChangedMsg);

        // set the cached datakey checksum if nec.
        if (lDataKey != null) {
            app.getMyComputer().setDataKeyChecksum(lDataKey.getHash());
        }

        app.getModel().getSocial().notifyObservers();

        // Applies the data key returned by the update command rather than the argument.
        setDataKey(updatedKeys.getDataKey(), true, secureDataKeyChanged || typeChanged);
        if ((typeChanged || secureDataKeyChanged) && !dataKeyChanged) {
            validateClients();
        }

        // force a computer license on & authorization update since they probably have active targets.
        // this pushes the new private key checksum (in computer) along
        app.getUI().sendComputerLicense(false);
        Authorizer.reauthorize();
    }

    /**
     * Decrypts the stored secure data key with a V1 password-based encryptor. It succeeds only
     * when no data key is stored yet and decryption yields a key. The key is then stored with type
     * PrivatePassword and applied, and license and authorization are pushed. Otherwise it returns
     * false with nothing changed.
     */
    public boolean decryptBackupKey(final String password) {
        log.info("SecurityKey decrypt locked key.");

        boolean success = false;
        final ArchiveDataKeys keys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());
        final IEncryptedArchiveKey sdk = keys.getSecureDataKey();
        final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
        final IArchiveKeyEncryptor encryptor = factory.createPasswordBasedArchiveKeyEncryptor(cryptoFallback, password);
        final IArchiveKey dataKey = sdk.getArchiveKey(encryptor);
        if (!keys.dataKeyExists()) {
            if (dataKey != null) {
                // The assertion is checked only with assertions enabled.
                assert (SecurityKeyType.PrivatePassword == keys.getSecurityKeyType()) : "Only makes sense to decrypt for private data password security.";
                app.getRuntime()
                     .run(new ArchiveDataKeysUpdateApiCmd(SecurityKeyType.PrivatePassword,
                                                                                    dataKey,
                                                                                    sdk,
                                                                                    keys.getSecureDataKeyQA()));
                log.info("SecurityKey decrypted.");
                success = true;
            }
        }
        if (!success) {
            return false;
        }

        setDataKey(dataKey, true, false);

        // force a computer license on & authorization update since they probably have active targets.
        // this pushes the new private key checksum (in computer) along
        getApp().getUI().sendComputerLicense(false);
        Authorizer.reauthorize();
        return true;
    }

    /**
     * Starts from the computer's checksum with type CustomKey. For own computers it fills keys
     * from the local store by type: AccountPassword gives the data key or else the secure key,
     * PrivatePassword gives both, CustomKey gives the data key for self or when checksums match.
     * Otherwise type, checksum and secure key are read from an in-use source's archive properties.
     * The finally block fills a missing checksum, also on early returns.
     */
    public SecurityKeyInfo getSecurityKeyInfo(final long sourceGuid) throws InvalidSourceGuidException {
        SecurityKeyInfo info = new SecurityKeyInfo(sourceGuid);
        final Computer src = app.getComputer(sourceGuid);
        if (src == null) {
            // Placeholders are passed to the exception as given, with sourceGuid as the argument.
            throw new InvalidSourceGuidException("Failed to find computer with sourceGuid={} in social network", sourceGuid);
        }
        try {
            ArchiveDataKeys keys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());

            // set the private key checksum from the one of selected computer by default
            info.setDataKeyChecksum(src.getDataKeyChecksum());
            info.setSecurityKeyType(SecurityKeyType.CustomKey);

            if (src.isOwn()) { // we may be able to get our keys
                final SecurityKeyType type = keys.getSecurityKeyType();
                info.setSecurityKeyType(type);
                if (SecurityKeyType.AccountPassword == type) {
                    if (keys.dataKeyExists()) {
                        info.setDataKey(keys.getDataKey());
                        return info;
                    } else {
                        info.setSecureDataKey(keys.getSecureDataKey());
                        return info;
                    }
                } else if (SecurityKeyType.PrivatePassword == keys.getSecurityKeyType()) {
                    info.setIdentityDataKey(keys.getDataKey());
                    info.setSecureDataKey(keys.getSecureDataKey());
                    return info;
                } else if ((SecurityKeyType.CustomKey == keys.getSecurityKeyType()) && keys.dataKeyExists()) {
                    // we have the key! hooray
                    if (src.isSelf()) {
                        info.setDataKey(keys.getDataKey());
                        return info;
                    }

                    // the source is in our account, make sure the checksum matches
                    final IDigestValue myChecksum = keys.getDataKey().getHash();
                    final IDigestValue srcChecksum = info.getDataKeyChecksum();
                    if (Objects.equals(myChecksum, srcChecksum)) {
                        info.setDataKey(keys.getDataKey());
                        return info;
                    }
                }
            }
            // we can't get or have our keys, check master props
            final IBackupServer bsrc = findBackupSource(sourceGuid);
            if (bsrc != null) {
                try {
                    final ITargetArchiveProperties props = bsrc.getServerProperties();
                    final SecurityKeyType type = props.getSecurityKeyType();
                    info.setSecurityKeyType(type);
                    final IDigestValue checksum = props.getDataKeyChecksum();
                    info.setDataKeyChecksum(checksum);
                    final IEncryptedArchiveKey key = props.getSecureDataKey();
                    if (key != null) {
                        info.setSecureDataKey(key);
                    }
                } catch (final IOException e) {
                    final String msg = "Unable to get security key type! " + e;
                    log.warn(msg, new DebugException(msg, e));
                }
            }
        } finally {
            if (info.getDataKeyChecksum() == null) {
                final IDigestValue md5 = findPrivateKeyChecksum(sourceGuid);
                info.setDataKeyChecksum(md5);
            }
        }
        return info;
    }

    /**
     * Returns the first server whose source is sourceGuid and that is in use for backup, or null.
     */
    private IBackupServer findBackupSource(final long sourceGuid) {
        for (IBackupServer src : getBackupServers()) {
            if (src.getSourceId() == sourceGuid && src.isUsingForBackup()) {
                return src;
            }
        }
        return null;
    }

    /**
     * Prefers the checksum cached on the computer. Otherwise it scans servers in use: the source
     * itself counts for any key type, while another source of the same user counts only when its
     * key type is not CustomKey. The first match wins, and IO failures skip that server.
     */
    public IDigestValue findPrivateKeyChecksum(final long sourceGuid) {
        final Computer src = app.getComputer(sourceGuid);
        if (src == null) {
            return null;
        }
        if (src.getDataKeyChecksum() != null) {
            return src.getDataKeyChecksum();
        }
        if (!isSetUp()) {
            return null;
        }

        for (IBackupServer bs : getBackupServers()) {
            boolean ignoreCustom = false;
            if ((bs != null) && bs.isUsingForBackup()) {
                if (bs.getSourceId() != sourceGuid) {
                    final Computer c = app.getComputer(bs.getSourceId());
                    if ((c == null) || (c.getUserId() != src.getUserId())) {
                        continue;
                    }
                    ignoreCustom = true;
                }
                try {
                    final ITargetArchiveProperties props = bs.getServerProperties();
                    final SecurityKeyType type = props.getSecurityKeyType();
                    if (type == null) {
                        continue;
                    }
                    final boolean custom = type.equals(SecurityKeyType.CustomKey);
                    if (ignoreCustom && custom) {
                        continue;
                    }
                    return props.getDataKeyChecksum();
                } catch (final IOException e) {
                    if (log.isTraceEnabled()) {
                        log.warn("Unable to find privateKey checksum for " + sourceGuid + ". " + e.getMessage(), e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * For this computer's own user, returns the stored data key and ignores the password. For
     * other users, decrypts the first non-null secure key found among that user's sources with a
     * V1 password-based encryptor, and throws when none exists.
     */
    public IArchiveKey getDataKey(final int userId, final String dataPassword) {
        if (userId == app.getMyUser().getUserId()) {
            final ArchiveDataKeys keys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());
            return keys.getDataKey();
        }
        /*
         * find a secure data key in any source of the user. If none is found, throw exception.
         */
        IEncryptedArchiveKey secureDataKey = null;
        for (IBackupServer s : getBackupServers()) {
            final Computer c = app.getModel().getSocial().getComputer(s.getSourceId());
            if (c.getUserId() != userId) {
                continue;
            }
            secureDataKey = s.getSecureDataKey();
            if (secureDataKey != null) {
                break;
            }
        }

        if (secureDataKey == null) {
            throw new DebugRuntimeException("Unable to get secure data key, no secure data key found in any sources for user. userId=" + userId);
        }

        final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
        final IArchiveKeyEncryptor encryptor = factory.createPasswordBasedArchiveKeyEncryptor(cryptoFallback, dataPassword);
        return secureDataKey.getArchiveKey(encryptor);
    }

    /**
     * Searches up the path from the given folder looking for cp.properties.
     *
     * @param folder
     * @return null if not found
     */
    @Nullable
    public Properties findArchive(final String folder) throws InvalidArchiveException, IOException {
        return findArchive(fileUtilityService.newFile(folder));
    }

    /**
     * Walks up from folder until a readable cp.properties with a positive guid is found, then
     * returns its properties with the folder's disk usage as size. A path without a parent returns
     * null, so a root folder is never checked. An unreadable file or a guid of 0 or below throws
     * instead of continuing upward.
     */
    @Nullable
    private Properties findArchive(final File folder) throws InvalidArchiveException, IOException {
        final File parent = folder.getParentFile();
        if (parent == null) {
            return null; // didn't find the property file.
        }
        if (!fileUtilityService.isDirectory(folder)) {
            return findArchive(parent);
        }

        final File archivePropertiesFile = fileUtilityService.newFile(folder + "/cp.properties");
        if (!archivePropertiesFile.exists()) {
            return findArchive(parent);
        }

        if (!archivePropertiesFile.canRead()) {
            throw new InvalidArchiveException("Invalid archive, canRead()=false. file=" + archivePropertiesFile);
        }
        // found it, lets see if it has a guid entry?
        final TargetArchiveProperties archiveProperties = new TargetArchiveProperties(archivePropertiesFile);
        final long guid = archiveProperties.getGuid();
        if (guid <= 0) {
            throw new InvalidArchiveException("Invalid archive, guid=" + guid);
        }

        // calculate the size
        final long size = fileUtilityService.calcDiskUsage(folder);
        archiveProperties.setSize(size);

        // return the properties
        final Properties details = new Properties();
        details.putAll(archiveProperties);
        return details;
    }

    /**
     * True when safePath equals the configured manifest path of any child computer, compared as
     * File objects, which match on path text without resolving it. Failures are logged and return
     * false.
     */
    public boolean isDrivePathUsed(final String safePath) {
        try {
            final Set<File> paths = new HashSet<>();
            final ComputerConfigSet configs = app.getConfig().socialNetwork.computerConfigs;
            final List<Computer> computers = app.getModel().getSocial().getComputers();
            for (Computer c : computers) {
                if (c.isChild()) {
                    final ComputerConfig cc = configs.get(c.getGuid());
                    final String manifestPathString = cc.manifestPath.getValue();
                    if (StringUtils.isNotBlank(manifestPathString)) {
                        final File manifestPath = fileUtilityService.newFile(manifestPathString);
                        paths.add(manifestPath);
                    } else {
                        final DebugException e = new DebugException("NULL manifestPath for ComputerConfig of child computer.");
                        log.warnWithNewlines(e.getMessage() + "\n" + c + "\n" + cc);
                    }
                }
            }
            return paths.contains(fileUtilityService.newFile(safePath));
        } catch (final Throwable e) {
            log.warn("Unable to determine if drive path is used. path=" + safePath + ". " + e.getMessage(), e);
            return false;
        }
    }

    public RestoreStats getRestoreStats(final long targetId) {
        final IBackupClient target = getBackupClient(targetId);
        // Stats are returned only for a known client that has a restore job and is restoring
        // remotely; otherwise null.
        if (returnRemoteRestoreStats(target)) {
            return target.getRemoteRestoreStats();
        }
        return null;
    }

    protected boolean returnRemoteRestoreStats(final IBackupClient target) {
        return ((target != null) && (target.getRestoreJob() != null) && target.isRemoteRestoring());
    }

    /**
     * Returns the computer of the backup client currently backing up. This may be <code>null</code> if no backup is in progress.
     */
    public Computer getCurrentBackupTargetComputer() {
        // The first client found backing up decides; its target computer may itself be null if the
        // social network does not know it.
        for (IBackupClient client : getBackupClients()) {
            if (client.isBackingUp()) {
                return app.getModel().getSocial().getComputer(client.getTargetId());
            }
        }
        return null;
    }

    /**
     * Only an authority that is not a target, or a restore server, may connect under a different
     * target guid; both resolve to the remote guid, and any other case throws.
     */
    public static long getActualTargetGuid(final long remoteGuid, final long targetGuid, final Computer remoteComputer) {
        if (remoteComputer.isCpc() && !remoteComputer.isAvailableTarget()) {
            log.info("Backup connected to authority in non-target mode. authorityGuid={}, targetGuid={}", remoteGuid, targetGuid);
            return remoteGuid;
        } else if (remoteComputer.isRestoreServer()) {
            return remoteGuid;
        } else {
            throw new DebugRuntimeException("Invalid target connect! targetGuid={}, remoteGuid={}", targetGuid, remoteGuid);
        }
    }

    /**
     * Skipped when V3 is not in use; a missing client runtime is only logged.
     */
    private void populateV3ScanStats() {
        if (!isUsingV3.get()) {
            log.debug("No need to populate V3 scan stats: V3 scan disabled.");
            return;
        }

        final Optional<IClientRuntime> clientRuntime = app.getClientRuntime();
        if (clientRuntime.isPresent()) {
            clientRuntime.get().run(new PopulateV3ScanStatsCmd(this));
        } else {
            log.info("Unable to populate V3 scan stats: client runtime unavailable.");
        }
    }

    /**
     * Unlike populateV3ScanStats, a missing runtime or a null adapter throws, which ends the
     * remaining setUp steps through its catch.
     */
    private void registerV3(final SocialNetworkModel socialNetModel) {
        final Optional<IClientRuntime> clientRuntime = app.getClientRuntime();
        if (clientRuntime.isPresent()) {
            v3EventAdapter = clientRuntime.get().run(new GetV3EngineEventAdapterCmd(this, socialNetModel, systemEventBus));
            if (v3EventAdapter != null) {
                v3EventAdapter.register();
                log.info("Registered v3EventAdapter={}", v3EventAdapter);
            } else {
                throw new CommandException("Unable to register V3 Event Adapter: unexpected null response");
            }
        } else {
            throw new CommandException("Unable to register V3 Event Adapter: api client runtime unavailable");
        }
    }

    /**
     * Destinations are compared by destination guid, and computers without one are ignored.
     * Example for step 2: V3 offered by destinations A and B with an existing usage on A gives
     * true, because B is left.
     */
    private synchronized boolean isNetworkUsingArchiveType(final SocialNetworkModel socialNetwork, final ArchiveType archiveType) {
        // 1) If we are using any target computer usage for the given archive type, we use the archive type.
        final ComputerGuid computerGuid = ComputerGuid.of(socialNetwork.getMyComputer().getGuid());

        final Set<TargetComputerUsage> archiveTypeUsages = socialNetwork.getTargetComputerUsages(computerGuid, Optional.ofNullable(archiveType));
        if (!archiveTypeUsages.isEmpty()) {
            return true;
        }

        // 2) Otherwise, if an available destination offers the archive type and we have no usage there yet, we use it.
        // 3) Otherwise V1 is used when there are no destinations and no usages at all.

        final Set<Long> destinationsOfferingDesiredArchiveType = new HashSet<>();
        final Set<Computer> destComputersOfferingDesiredArchiveType = socialNetwork.getAvailableDestinations(Optional.ofNullable(archiveType));
        for (Computer c : destComputersOfferingDesiredArchiveType) {
            Long dest = c.getDestinationGuid();
            if (dest != null) {
                destinationsOfferingDesiredArchiveType.add(dest);
            }
        }
        if (!destinationsOfferingDesiredArchiveType.isEmpty()) {
            final Set<TargetComputerUsage> allArchiveUsages = socialNetwork.getTargetComputerUsages(computerGuid, Optional.empty());
            for (TargetComputerUsage tcu : allArchiveUsages) {
                Long dest = tcu.getDestinationGuid();
                if (dest != null) {
                    destinationsOfferingDesiredArchiveType.remove(dest);
                }
            }
            return !destinationsOfferingDesiredArchiveType.isEmpty();
        } else if (archiveType == ArchiveType.ARCHIVE_V1) {
            final Set<Computer> allDestinations = socialNetwork.getAvailableDestinations(Optional.empty());
            final Set<TargetComputerUsage> allArchiveUsages = socialNetwork.getTargetComputerUsages(computerGuid, Optional.empty());
            return allDestinations.isEmpty() && allArchiveUsages.isEmpty();
        } else {
            return false;
        }
    }

    @VisibleForTesting
    boolean isNetworkUsingV1(final SocialNetworkModel socialNetwork) {
        return isNetworkUsingArchiveType(socialNetwork, ArchiveType.ARCHIVE_V1);
    }

    @VisibleForTesting
    boolean isNetworkUsingV3(final SocialNetworkModel socialNetwork) {
        return isNetworkUsingArchiveType(socialNetwork, ArchiveType.ARCHIVE_V3);
    }

    @Override
    public synchronized boolean shouldUseV1Stats() {
        // V1 stats are used when V1 is active and also when neither engine is; V3 stats only when
        // V3 alone is active.
        return isUsingV1.get() || !isUsingV3.get();
    }

    public synchronized IScanStats getActiveScanStats(final BackupSetId backupSetId) {
        // Returns null when the chosen map has no entry for the set.
        if (shouldUseV1Stats()) {
            return v1ScanStats.get(backupSetId);
        }
        return v3ScanStats.get(backupSetId);
    }

    public synchronized void setV1ScanStats(final BackupSetId backupSetId, final IScanStats v1ScanStats) {
        this.v1ScanStats.put(backupSetId, v1ScanStats);
    }

    @Override
    public synchronized void setV3ScanStats(final BackupSetId backupSetId, final ScanStatsV3 v3ScanStats) {
        this.v3ScanStats.put(backupSetId, v3ScanStats);
    }

    @Subscribe
    public void onUSMTEnabledEvent(final USMTEnabledEvent event) {
        // Watch paths are recomputed from the current backup sets.
        getBackupSetsManager().updateWatchPaths();
    }

    @Subscribe
    public void onBatteryBlockChangedEvent(final BatteryBlockChangedEvent event) {
        final boolean blocked = event.isBlocked();
        setV3BatteryBlocked(blocked);
    }

    @Subscribe
    public void onSettingsChangedEvent(final SettingsUpdateNotification event) {
        // Only a change of the preservation exclusions setting rebuilds the list.
        if (event.hasSettingChanged(BackupConstants.DEVICE_PRESERVATION_EXCLUSIONS)) {
            setPreservationCloudExclusions(false);
        }
    }

    @VisibleForTesting
    void setPreservationCloudExclusions(final boolean setup) {
        // The list is rebuilt from the setting on each call rather than edited in place.
        final IPatternList newPatterns = new OsPatternList();
        ExclusionListUtil.incorporateExclusionListSetting(getApp().getSettingsManager(),
                                                          BackupConstants.DEVICE_PRESERVATION_EXCLUSIONS,
                                                          newPatterns);
        getBackupSetsManager().setCloudPreservationExclusions(newPatterns, setup);
    }

    @Override
    public ScanStatsV3 getV3ScanStats(final BackupSetId backupSetId) {
        return v3ScanStats.get(backupSetId);
    }

    @Override
    public synchronized void enableBackup(final boolean enable, final BackupNotReadyCode code) {
        // No change in state means no work and no V3 command.
        if (super.isBackupEnabled() == enable) {
            return;
        }
        superEnableBackup(enable, code);
        // Enabling resumes all V3 backups; disabling pauses them only for code DISABLED, and other
        // codes send no V3 command.
        if (enable) {
            app.getRuntime().run(new ResumeAllV3BackupsCmd());
        } else if (code == BackupNotReadyCode.DISABLED) {
            app.getRuntime().run(new PauseAllV3BackupsCmd());
        }
    }

    void superEnableBackup(final boolean enable, final BackupNotReadyCode code) {
        super.enableBackup(enable, code);
    }

    public RestoreToolProxy getRestoreToolProxy(final String userName, final Consumer<RestoreToolProxy> resultFunction) {
        // The runtime command builds the proxy for the user and hands it to resultFunction.
        return app.getRuntime().run(new GetRestoreToolProxyCmd(userName, resultFunction));
    }

    public void resetRestoreToolProxy(final String userName, final RestoreToolProxy oldProxy) {
        try {
            // An authorization failure is logged and ignored.
            app.getRuntime().run(new ResetRestoreToolProxyCmd(userName, oldProxy));
        } catch (final NotAuthorizedException e) {
            log.info("Attempt to reset restore tool while not authorized. userName={}", userName);
        }
    }

    /**
     * Requires initialized backup ciphers; an unknown plan uses hash strategy version 1.
     */
    public PlanArchiveSpec getPlanArchiveSpec(final PlanUid planUid) throws InvalidPlanArchiveSpecException {
        final BackupCiphers backupCiphers = getBackupCiphers();
        if (backupCiphers == null) {
            throw new InvalidPlanArchiveSpecException("Backup ciphers not initialized getting PlanArchiveSpec");
        }
        final BackupCiphers.CipherCode cipherCode = BackupCiphers.getCipherCodeEnterprise();
        final Plan plan = app.getPlanNetworkManager().getPlan(planUid);
        final int archiveHashStrategy = plan == null ? 1 : plan.getArchiveHashStrategyVersion();
        return new PlanArchiveSpec(backupCiphers, cipherCode, archiveHashStrategy);
    }

    /**
     * Runs on the stats thread every second and sends stats only for clients that are restoring.
     */
    private void sendRestoreStats() {
        try {
            final List<IBackupClient> targets = getBackupClients();
            for (IBackupClient target : targets) {
                final RestoreStats stats = target.getRemoteRestoreStats();
                if (stats != null && stats.isRestoring()) {
                    app.getUI().sendRestoreStats(stats);
                }
            }
        } catch (Throwable e) {
            log.warnWithDebugStack("Failed to send restore stats to UI", e);
        }
    }

    @Override
    public boolean isConfigValid() {
        // Config counts as valid once it has a config date.
        return app.getConfig().configDateMs.getValue() != null;
    }

    /**
     * Receives setup messages on sessions prepared in sessionStartUp.
     */
    public class BackupSetupReceiver {

        public void receiveMessage(final SourceBackupConnectedMessage2 msg) {
            final long sourceGuid = msg.getSourceGuid();
            final long targetGuid = msg.getTargetGuid();
            final long remoteGuid = msg.getRemoteGuid();
            final RemotePeer remotePeer = msg.getRemotePeer();

            // A direct peer must be the target named in the message; a relayed peer must be its
            // source. Example: direct peer 9 naming target 9 passes, while naming target 8 is
            // ignored.
            if (remotePeer.isDirect() && (targetGuid != remoteGuid)) {
                log.warn("Ignoring invalid SourceBackupConnectedMessage2; remote peer is direct but targetGuid({}) != remoteGuid({})",
                         targetGuid,
                         remoteGuid);
                return;
            } else if (!remotePeer.isDirect() && (sourceGuid != remoteGuid)) {
                log.warn("Ignoring invalid SourceBackupConnectedMessage2; sourceGuid({}) != remoteGuid({})", sourceGuid, remoteGuid);
                return;
            }

            // Messages from computers unknown to the social network are dropped without a log
            // entry.
            final Computer remoteComputer = getApp().getModel().getSocial().getComputer(remotePeer.getGuid());
            if (remoteComputer == null) {
                return;
            }

            connectSource(sourceGuid, targetGuid, remotePeer.getSession(), remotePeer);
        }

        public void receiveMessage(final TargetBackupConnectedMessage2 msg) {
            final long sourceGuid = msg.getSourceGuid();
            final long targetGuid = msg.getTargetGuid();
            final long remoteGuid = msg.getRemoteGuid();
            // The returned client is not used; authorizeClient logs its own rejections.
            authorizeClient(remoteGuid, sourceGuid, targetGuid);
        }
    }

    public void handleEvent(final ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent event) {
        // Alert settings change the grace periods, so the status is recomputed.
        resetBackupStatusCheck();
    }

    public void handleEvent(final ServiceBackupConfig.Events.InboundRunWindowModifiedEvent event) {
        // The window is reloaded from config before the schedule rechecks.
        updateScheduleRunWindow();
        getSchedule().performCheck();
    }

    public void handleEvent(final ServiceBackupConfig.Events.BatteryPercentModifiedEvent event) {
        // A new minimum battery percent is applied by rerunning the battery check.
        batteryCheck.performCheck();
    }

    @Override
    public void handleEvent(final BackupSetPathsChangedEvent event) {
        super.handleEvent(event);
        // History records the changed set's current paths after the base manager has handled the
        // event.
        history.updateBackupPaths(getConfig().backupSets.get(event.getBackupSetId()));
    }

    public void handleEvent(final BackupConfig.Events.ManifestPathModifiedEvent event) {
        // Reruns the social network update so server manifest paths are rebuilt.
        modelChanged(app.getModel().getSocial());
    }

    @Override
    public void handleEvent(final BackupConfig.Events.BackupSetsModifiedEvent event) {
        // Sets whose backup paths last-modified value is 0 or 1 get the current time before the
        // sets are updated and the base handler runs.
        for (final BackupSetConfig set : getConfig().backupSets.values()) {
            if (set.backupPaths.lastModified.getValue() <= 1) {
                log.info("BackupSetsModifiedEvent: Initializing backup paths last modified to now for setId={}. lastModified={}",
                         set.getId(),
                         set.backupPaths.lastModified);
                set.backupPaths.setLastModifiedToNow();
            }
        }

        getBackupSetsManager().updateBackupSets();
        super.handleEvent(event);
    }
}
