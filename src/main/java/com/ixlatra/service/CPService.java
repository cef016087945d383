/*
 * Boots, runs and stops the agent service process, and is the hub that other code asks for config,
 * model, event bus, identity, peer controller and messengers. main builds one instance and calls
 * start, which sets up logging, the temp folder and crypto, then builds the dependency-injected
 * service manager, the peer controller, the UI controller, the backup layer and the messenger
 * chain before posting ServiceReadyEvent. main then blocks on a shared monitor until the shutdown
 * hook or exit wakes it. Most getters look things up through serviceManager, so they only work
 * after startPlatform has run. Authorization, deauthorization and cleanup each rebuild or tear
 * down these same components in a fixed order.
 */
package com.ixlatra.service;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IClientBackupApp;
import com.ixlatra.common.ILegacyPeerController;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServicePeerConfig;
import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.filetransfer.FileTransferService;
import com.ixlatra.common.io.FileCopierWorker;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.event.AuthorizedEvent;
import com.ixlatra.service.event.ServiceReadyEvent;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.migration.MigrationUtils;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.ConfigUpdater;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.peer.PeerNetwork;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.UIService;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.upgrade.IPreflight;
import com.ixlatra.service.upgrade.platform.PlatformUpgradeManager;
import com.ixlatra.service.upgrade.platform.PlatformUpgradeModule;
import com.renrilin.alleviate.IProcessAlleviate;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyFactory;
import com.renrilin.archive.key.IArchiveKeySerializer;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.exclusions.SourceCodeExclusionService;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.bandwidth.BandwidthDatarateServiceManager;
import com.renrilin.crypto.StringHasher;
import com.renrilin.crypto.SymmetricAlgorithm;
import com.renrilin.crypto.declarative.IC42CertificateFactory;
import com.renrilin.crypto.declarative.ICipherSuiteProvider;
import com.renrilin.crypto.declarative.X500Name;
import com.renrilin.crypto.digest.ClientStringHasher;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.engine.v3.BackupClientV3MessageHandler;
import com.renrilin.engine.v3.BackupClientV3MessagingAgent;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.jna.mac.SysctlUtil;
import com.renrilin.jna.win32.Win32JnaUtility;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.licensedfeature.LicensedFeature;
import com.renrilin.licensedfeature.LicensedFeatureService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ClientLegacyMessageIdMap;
import com.renrilin.messaging.ClientNetworkLayerConfig;
import com.renrilin.messaging.IMessagingSettingProvider;
import com.renrilin.messaging.ISettingsManagerProvider;
import com.renrilin.messaging.network.NetworkLayerOptions;
import com.renrilin.messaging.network.TlsConfigProvider;
import com.renrilin.messaging.network.netty.NettyPooledAllocatorBuilder;
import com.renrilin.messaging.network.nio.ClientNioNetworkLayerFactory;
import com.renrilin.messaging.network.sabre.SabreNetworkLayer;
import com.renrilin.messaging.network.sabre.SabreNetworkLayerOptions;
import com.renrilin.messaging.network.sabre.SabreSocketOptions;
import com.renrilin.messaging.network.sabre.logging.C42NettyLoggerFactory;
import com.renrilin.messaging.peer.ClientPeerLayerFactory;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.net.HostAndPortUtil;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.os.ICPNative;
import com.renrilin.os.OsInfoUtil;
import com.renrilin.os.mac.io.IOPolicy;
import com.renrilin.os.mac.io.MacIOPriority;
import com.renrilin.os.posix.PosixProcessCommands;
import com.renrilin.os.win.process.ProcessThreadsApi;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.security.LoginAttemptMonitor;
import com.renrilin.service.AuthorizedModule;
import com.renrilin.service.IApiClientRuntime;
import com.renrilin.service.IClientRuntime;
import com.renrilin.service.IInternalRuntimeProvider;
import com.renrilin.service.LegacyMessageReceiptExecutor;
import com.renrilin.service.MessageReceiptExecutor;
import com.renrilin.service.MessageValidator;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.app.ServiceArguments;
import com.renrilin.service.app.ServiceTempFolder;
import com.renrilin.service.backup.BackupService;
import com.renrilin.service.crypto.CryptoConfiguratorImpl;
import com.renrilin.service.datakey.ArchiveDataKeys;
import com.renrilin.service.datakey.ArchiveDataKeysGetApiCmd;
import com.renrilin.service.datakey.ArchiveDataKeysGetCmd;
import com.renrilin.service.datakey.ArchiveDataKeysUpdateApiCmd;
import com.renrilin.service.deployment.DeploymentPropertiesFile;
import com.renrilin.service.license.ILicenseProvider;
import com.renrilin.service.log.ServiceLogSetup;
import com.renrilin.service.offlinepasswordhash.OfflinePasswordHashRepository;
import com.renrilin.service.peer.AuthorityMessenger;
import com.renrilin.service.peer.AuthorizedMessageSender;
import com.renrilin.service.peer.DefaultMessenger;
import com.renrilin.service.peer.IDefaultMessenger;
import com.renrilin.service.peer.PeerService;
import com.renrilin.service.peer.StorageAuthorizer;
import com.renrilin.service.plan.IPlanNetworkManager;
import com.renrilin.service.plan.IPlanNetworkMessageHandler;
import com.renrilin.service.plan.PlanNetworkAgent;
import com.renrilin.service.plan.PlanNetworkManager;
import com.renrilin.service.plan.PlanNetworkMessageFactory;
import com.renrilin.service.plan.PlanNetworkMessenger;
import com.renrilin.service.plan.PlanNetworkModel;
import com.renrilin.service.plan.StorageManager;
import com.renrilin.service.settings.AuthoritySettingsProxy;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.ISettingsProvider;
import com.renrilin.service.settings.MessageFactory;
import com.renrilin.service.settings.SettingsAgent;
import com.renrilin.service.settings.SettingsManager;
import com.renrilin.service.settings.SettingsMessageHandler;
import com.renrilin.service.settings.SettingsResolver;
import com.renrilin.service.settings.SettingsStorageModel;
import com.renrilin.service.storage.AuthorizedService;
import com.renrilin.service.storage.AuthorizedStorageStartUpCryptoException;
import com.renrilin.service.storage.AuthorizedStorageValidator;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.service.transportkeys.TransportKeyRepository;
import com.renrilin.service.ui.LoginIsAutomaticApiCmd;
import com.renrilin.service.useractivity.UserActivityWatcherService;
import com.renrilin.shareplan.planevent.coordination.ISharePlanTimeProvider;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;
import com.renrilin.xml.XmlTool;
import com.lorbetec.proto.api.SharedMessageIdMap;
import com.lorbetec.service.AgentPaths;
import com.lorbetec.service.model.KeyStorage;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.netty.buffer.PooledByteBufAllocator;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyPair;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;

/**
 * Implements many provider and lifecycle interfaces, so collaborators can be handed this one
 * object and each sees only the slice it needs.
 */
public class CPService implements IClientBackupApp, ILicenseProvider, IPlanArchiveSpecProvider,
        ISharePlanTimeProvider, ISettingsManagerProvider, IInternalRuntimeProvider, IServiceLifecycle, IDefaultMessenger,
        ISettingsProvider {

    private static final Logger log = LoggerFactory.getLogger(CPService.class);

    /**
     * An empty array used only as a lock: main waits on it, and the shutdown hook and the Windows
     * branch of exit call notifyAll on it to let main return.
     */
    private static final Object MAIN_MONITOR = new Object[0];
    /**
     * If the import key file holds this word (case ignored, surrounding whitespace trimmed),
     * authorize creates a fresh key instead of deserializing the file's contents.
     */
    private static final String GENERATE = "generate";

    /**
     * cleanup waits this many seconds for cleanupImpl on another thread. After that it logs a
     * warning and dumps threads, and cleanupImpl may still be running.
     */
    private static final long SHUTDOWN_CLEANUP_TIMEOUT_IN_SECONDS = 60;

    /**
     * Set by every constructor call, so it points at the last instance built. Static code such as
     * exit uses it to log the guid and to run cleanup on Windows, so exit depends on an instance
     * having been built.
     */
    private static CPService service;
    /**
     * Volatile because exit may set it from any thread, while main and start read it. start clears
     * it, and exit sets it before doing anything else.
     */
    private static volatile boolean stopped;
    /**
     * Written by the thread that restart spawns and read by main after it wakes, to decide whether
     * a Windows root install should halt.
     */
    private static volatile boolean restart;

    private final long startTimeInMillis = Time.getNowInMillis();

    private BackupController backup;
    private UIController ui;
    private PeerController peer;
    /**
     * True only after setupPeerLayer has finished every step. constructPeerControllers resets it
     * to false, and startPeerLayer does nothing while it is false, so a peer controller is never
     * started half wired.
     */
    private boolean peerLayerSetup = false;
    private String[] startArgs;
    private FileCopierWorker fileCopier;

    private ISettingsManager settingsMgr;
    private IPlanNetworkManager planNetworkMgr;

    /**
     * Stays true from construction until start's finally block. While it is true, deauthorizeImpl
     * skips rebuilding UI observers and the peer layer, because start builds those itself later
     * on.
     */
    private boolean starting = true;
    /**
     * Makes cleanup run its body once, even when the shutdown hook, exit and other callers each
     * call it.
     */
    private final AtomicBoolean alreadyCleaned = new AtomicBoolean(false);

    /**
     * A single options object that createNetworkLayerConfig fills in on every call. A rebuild
     * after deauthorization overwrites the fields of this same object instead of making a new one.
     */
    private final NetworkLayerOptions networkLayerOptions;
    private BandwidthDatarateServiceManager bandwidthRateService;
    private ScheduledExecutorService scheduledExecutorService;

    private ScheduledExecutorService backgroundIoScheduledExecutorService;
    private MessageReceiptExecutor msgReceiptExecutor;
    private LegacyMessageReceiptExecutor legacyMsgReceiptExecutor;
    private AuthorityMessenger authorityMessenger;
    private AuthorizedMessageSender authorizedMessenger;
    private DefaultMessenger noAuthMessenger;
    /**
     * Null until startPlatform runs. getMyGuid, isAuthorizedRuntime, getDiagnosticResponders and
     * getInstanceDuringCleanupOnly check for null, but most other getters dereference it directly.
     */
    private ClientServiceManager serviceManager;
    private GuiceClientRuntime runtime;
    private final FileUtilityService fileUtilityService;

    public CPService() {
        this(new FileUtilityService());
    }

    /**
     * Records this object as the static service and registers it with Authorizer. Building a
     * second instance therefore replaces the one that static code refers to. Nothing is started
     * here.
     */
    public CPService(FileUtilityService fileUtilityService) {
        this.fileUtilityService = fileUtilityService;
        service = this;
        networkLayerOptions = new NetworkLayerOptions();
        Authorizer.setApp(this);
    }

    /**
     * Same as exit(false), so no thread dump is made before stopping.
     */
    public static void stop() {
        exit(false);
    }

    /**
     * Runs the whole startup in a fixed order: logging, temp folder, crypto, the shutdown hook,
     * platform upgrade, the service manager, executors, identity logging, OS tuning, the
     * authorized storage check, peer and UI controllers, port resolution, the upgrade check, the
     * peer layer, services and UI listening. Any failure either exits the process when
     * exitOnFailure is true or is rethrown as a DebugRuntimeException. In both cases the finally
     * block clears starting.
     */
    public void start(String[] args, boolean exitOnFailure) {
        try {
            Stopwatch startStopWatch = Stopwatch.createStarted();

            // Use the internal XML document builder factory.
            XmlTool.useInternalDocumentBuilderFactory();

            AgentPaths agentPaths = new AgentPaths();
            new ServiceLogSetup().configure(agentPaths.getLogDirectory());

            log.info("*************************************************************");
            log.info("*************************************************************");
            log.info("STARTED LorbeTec Agent");
            log.info("CPVERSION = " + CPVersion.asString());
            log.info("ARGS = " + Arrays.toString(args));
            log.info("*************************************************************");

            // The old temp folder contents are removed before the folder is set up again, so
            // nothing from a previous run is left in it.
            ServiceTempFolder serviceTempFolder = new ServiceTempFolder();
            serviceTempFolder.cleanup();
            serviceTempFolder.setup();

            CryptoConfiguratorImpl cryptoConfigurator = new CryptoConfiguratorImpl(args);
            cryptoConfigurator.configure();

            // The build environment defaults to "prd" only when the property is blank, so a value
            // already given on the command line is kept.
            String env = System.getProperty("c42.system.build.env");
            if (StringUtils.isBlank(env)) {
                System.setProperty("c42.system.build.env", "prd");
            }

            Locale.setDefault(CPText.localeToUse(Locale.getDefault(), null));

            // Netty's internal logging goes through the agent's logger factory. This is set here,
            // before this method builds the Netty-based network layer.
            InternalLoggerFactory.setDefaultFactory(new C42NettyLoggerFactory());

            // Cleared at the start of each start. Once the slower steps below have run, the check
            // before setupPeerLayer sees whether exit has happened in the meantime.
            stopped = false;
            startArgs = args;
            SystemProperties.setProperty("networkaddress.cache.ttl", "300"); // 5 min
            SystemProperties.setProperty("jdk.xml.entityExpansionLimit", "1000"); // limit the number of nodes that may be derived from a single entity
            // Sets Netty's allocator thread-cache trim interval to 30000 ms, which is 30 seconds.
            SystemProperties.setProperty("io.netty.allocator.cacheTrimIntervalMillis", "30000");

            // Only add the shutdown hook when not running as the Windows root service.
            if (!(SystemProperties.isOs(Os.Windows) && SystemProperties.isRootInstall())) {
                log.info("Adding shutdown hook.");
                // The hook runs cleanup(true), pauses 2 seconds, wakes main, and then calls
                // halt(0) even if the sleep was interrupted. Halt ends the JVM at once, without
                // waiting for other hooks or non-daemon threads. Windows root installs get no hook
                // and rely on exit's own Windows branch instead.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                        // Do the cleanup on ShutdownHook and then signal MAIN_MONITOR.
                        log.info("ShutdownHook...calling cleanup");
                        cleanup(true);
                        log.debug("ShutdownHook...sleeping 2 seconds");
                        Thread.sleep(2 * 1000);
                        synchronized (MAIN_MONITOR) {
                            log.debug("ShutdownHook...notify main of shutdown.");
                            MAIN_MONITOR.notifyAll(); // notify main method to exit
                        }
                    } catch (InterruptedException e) {
                        // we want to call halt() even if for some reason we break in the sleep above...
                    }
                    // Halt so the JVM terminates immediately.
                    log.debug("ShutdownHook...calling halt.");
                    Runtime.getRuntime().halt(0);
                }));
            }

            // Makes sure the conf directory exists before the platform upgrade and service startup
            // run. Later steps in this method resolve the shadows file and jvm_args inside it.
            agentPaths.ensureDirectory(agentPaths.getConfDirectory());

            // The platform upgrade gets only the crypto module, because the service manager does
            // not exist yet. startPlatform then creates serviceManager, and getConfig on the next
            // line relies on that.
            com.google.inject.Module cryptoModule = cryptoConfigurator.getModule();
            runPlatformUpgrade(cryptoModule);
            startPlatform(args, cryptoConfigurator);
            ServiceConfig config = getConfig();
            // The executors are built before constructPeerControllers and setupPeerLayer. The
            // settings, plan network and V3 backup agents all take msgReceiptExecutor.
            initServiceExecutors();

            if (SystemProperties.isOs(Os.Windows)) {
                AgentPaths paths = serviceManager.getInstance(AgentPaths.class);
                // On Windows, a file named shadows in the conf directory is the file name passed
                // to VolumeShadowService.
                Path shadows = paths.getConfDirectory().resolve("shadows");
                VolumeShadowService.setFilename(shadows.toString());
            }

            log.info(String.format("CPGUID = %s from %s", getIdentityInfo(), getIdentityInfo().getOrigin()));

            if (SystemProperties.isOs(Os.Linux)) {
                OsInfoUtil osInfoUtil = serviceManager.getInstance(OsInfoUtil.class);
                String distribution = osInfoUtil.getOsDistribution() + " " + osInfoUtil.getOsDistributionVersion();
                log.info("Distribution = " + distribution);
            }
            SystemProperties.logEnvironment(Level.INFO);
            log.info("Locale = " + Locale.getDefault().getDisplayName(Locale.ENGLISH));

            // Throwable is caught because this only logs JVM input arguments. A failure produces a
            // warning and startup goes on.
            try {
                List<String> inputArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
                log.info("JavaOptions = " + inputArguments);
            } catch (Throwable t) {
                log.warn(t);
            }

            // The jvm_args file in the conf directory is logged line by line. Any exception,
            // including a missing file, is reported as default Java options being in use.
            try {
                AgentPaths paths = serviceManager.getInstance(AgentPaths.class);
                Path jvmArgsFile = paths.getConfDirectory().resolve("jvm_args");
                log.info("JVM_ARGS = " + Files.readAllLines(jvmArgsFile));
            } catch (Exception e) {
                log.info("JVM_ARGS not found, default java options are in use.");
            }

            log.info("ARGS = " + Arrays.toString(startArgs));
            log.info(config.servicePeer.authority.getValue().toString());
            log.info("JNI Lib Path: " + System.getProperty("java.library.path"));
            log.info("JNA Lib Path: " + System.getProperty("jna.library.path"));

            if (SystemProperties.isOs(Os.Macintosh)) {
                // Only a sysctl result of exactly 1 records "true" in mac.rosetta.translation. Any
                // other value records "false".
                boolean isRosettaTranslated = (SysctlUtil.sysctl("sysctl.proc_translated", -1) == 1);
                SystemProperties.setProperty("mac.rosetta.translation", isRosettaTranslated ? "true" : "false");
            }

            // The app log is written immediately here, and written again once the service is
            // ready.
            writeAppLog(true);
            getArguments().log();
            SystemProperties.dumpProperties(log);
            XmlTool.log();

            // On Windows, the priority boost comes from config and the priority class is set to
            // normal. On macOS, the IO policy from config is applied and then read back so the log
            // shows the policy actually in effect. Any failure is only logged.
            if (SystemProperties.isOs(Os.Windows)) {
                try {
                    ProcessThreadsApi processThreadsApi = new ProcessThreadsApi();
                    boolean priorityBoost = config.windowsPriorityBoost.getValue();
                    processThreadsApi.setPriorityBoost(priorityBoost);
                    processThreadsApi.setPriorityClass(ProcessThreadsApi.PriorityClass.NORMAL_PRIORITY_CLASS);
                } catch (Exception e) {
                    log.warn("Problem setting process priority and boost! " + e, e);
                }
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                try {
                    MacIOPriority macIOPriority = config.macIOPriority.get();
                    IOPolicy.getInstance().setIoPolicy(macIOPriority);
                    MacIOPriority after = IOPolicy.getInstance().getIoPolicy();
                    log.info("IOPriority after setting=" + after);
                } catch (Exception e) {
                    log.warn("Problem setting io policy! " + e, e);
                }
            }

            long currentVersion = CPVersion.getVersion();
            long currentBuildNumber = CPVersion.getBuildNumberAsLong();
            // Checks the authorized storage against the running version and build number. When the
            // model is not authorized, the stored data is deleted.
            startCheckAuthorizedStorage(currentVersion, currentBuildNumber,
                                        serviceManager.getInstance(AuthorizedStorageValidator.class));

            // HistoryLogger is initialized before its first entry, which records the app name,
            // product version and guid.
            HistoryLogger.init();
            String appName = CPText.getAppName();
            HistoryLogger.info(getClass().getSimpleName() + ".started", appName, CPVersion.getProductVersion(), String.valueOf(getMyGuid()));

            log.info("*************************************************************");
            SystemProperties.logMemory("", Level.INFO);
            logIds();

            initFileTransferService();

            // The file copier drains the model's copy queue. It is started here, before the peer
            // controllers exist.
            fileCopier = new FileCopierWorker(getModel().getCopyQueue());
            fileCopier.start();
            // Builds the peer controller and its TLS network config. The peer layer is wired
            // later, by setupPeerLayer.
            constructPeerControllers();

            // Port resolution runs before startPeerLayer and UIService.startListening, so the
            // ports written to config here are the ones those steps find in config.
            resolveServicePorts();

            ICode42CryptoFallback cryptoFallback = serviceManager.getInstance(ICode42CryptoFallback.class);
            ui = new UIController(this, LoginAttemptMonitor.newUsingSystemProperties(), cryptoFallback);

            // checkUpgrade may call restart, which ends in exit on another thread. The stopped
            // check just below is how startup notices this and returns early.
            checkUpgrade();

            // BackupRuleFactory gets the no-compression patterns before setupPeerLayer creates the
            // BackupController.
            OsPatternList patternList = config.serviceBackup.backup.noCompressionPatterns.getValue();
            BackupRuleFactory.initialize(patternList);

            if (stopped) {
                log.info("CPService has already been stopped!");
                return;
            }

            // startup=true means BackupService is not given the new controller here. startServices
            // does that right after the universal services start.
            setupPeerLayer(true);
            startServices();

            // offline authorization
            if (getModel().isAuthorized()) {
                // Only an authorized model sets up backup now. Otherwise changeLicense sets it up
                // later, during authorize.
                backup.setUp();
            } else {
                log.info("Not authorized, skip setting up backup layer.");
            }

            // Adds a check that stops the service if the default config file disappears.
            // SystemWatcher runs it using the check's 5-minute delay.
            SystemWatcher.addSystemCheck(new FilesRemovedSystemCheck());
            initBandwidthRateModules();

            startPeerLayer();

            serviceManager.getInstance(UIService.class).startListening();

            // Cleared before ServiceReadyEvent is posted, so listeners already see isStarting()
            // return false. Deauthorizations from here on also rebuild the peer layer.
            starting = false;

            getEventBus().post(new ServiceReadyEvent());

            writeAppLog(true);

            int uiPort = config.serviceUI.getServiceLocation().getPort();
            // Example: an authenticated model that is not authorized logs "Authenticated Only",
            // and that same state triggers the reauthorize below.
            String auth = getModel().isAuthorized() ? "Authorized"
                    : getModel().isAuthenticated() ? "Authenticated Only" : "Unauthorized";
            log.info("*****************************************************************************************");
            log.info("  READY!    {}    Listening HTTPS port {}. Startup in {}", auth, uiPort, startStopWatch);
            log.info("*****************************************************************************************");

            boolean reauthorize = getModel().isAuthenticated() && !getModel().isAuthorized();
            if (reauthorize) {
                log.info("AUTH:: REAUTH - reauth to get model. NOT AUTHORIZED  but authenticated");
                Authorizer.reauthorize();
            }
        } catch (BindException e) {
            log.error("Cannot bind to {}", getConfig().serviceUI.getServiceLocation().getFullAddress(), e);
            if (exitOnFailure) {
                exit(false);
            } else {
                throw new DebugRuntimeException(e);
            }
        } catch (PeerException e) {
            log.error("Cannot listen on {}", getConfig().location, e);
            if (exitOnFailure) {
                exit(false);
            } else {
                throw new DebugRuntimeException(e);
            }
        } catch (AuthorizedStorageStartUpCryptoException e) {
            log.error("Failed to decrypt authorized storage. This is likely from a cloned computer.", e);
            deauthorizeWithNewGuid(false, null, "Failed to decrypt authorized storage.");
            if (exitOnFailure) {
                exit(false);
            } else {
                throw new DebugRuntimeException(e);
            }
        } catch (Throwable e) {
            log.error("Error starting up", e);
            if (exitOnFailure) {
                exit(false);
            } else {
                throw new DebugRuntimeException(e);
            }
        } finally {
            starting = false;
        }
    }

    /**
     * runtime is created first because UniversalModule takes it. runtime.init must see the manager
     * before startPlatform brings the platform services up.
     */
    private void startPlatform(String[] args, CryptoConfiguratorImpl cryptoConfigurator) throws Exception {
        runtime = new GuiceClientRuntime();
        this.serviceManager = new ClientServiceManager(
                new PlatformModule(this, args, cryptoConfigurator),
                new UniversalModule(runtime, this),
                new AuthorizedModule(this));
        runtime.init(this.serviceManager);
        serviceManager.startPlatform();
    }

    @VisibleForTesting
    void startCheckAuthorizedStorage(long currentVersion, long currentBuildNumber, AuthorizedStorageValidator validator) {

        if (!getModel().isAuthorized()) {
            log.info("ADB:: SKIP authorized storage check, not authorized.");
            validator.deleteStorage();
            return;
        }

        if (shouldUpgrade(currentVersion, currentBuildNumber)) {
            log.info("ADB:: SKIP authorized storage check, upgrading from prior version.");
            return;
        }

        if (!validator.validate()) {
            // Unable to open storage, so reset the model.
            log.info("ADB:: Deleting service model since we were unable to open ADB.");
            if (serviceManager != null) {
                IServiceModel serviceModel = serviceManager.getInstance(IServiceModel.class);
                serviceModel.reset();
                serviceModel
                        .getSocialNetworkModel()
                        .reset(
                                getIdentityInfo(),
                                getModel().isAuthenticated());
            }
        }
    }

    private void initServiceExecutors() {
        scheduledExecutorService = buildScheduledExecutorService();
        backgroundIoScheduledExecutorService = buildBackgroundIoScheduledExecutorService();
        initMsgReceiptExecutors();
    }

    /**
     * Core thread count comes from CpsProperty. The threads are named ScheduledSrvc-N and are
     * daemons, so they never keep the JVM alive.
     */
    private ScheduledExecutorService buildScheduledExecutorService() {
        int core = CpsProperty.ServiceExecutors.SCHEDULED_INIT_THREAD_COUNT.getValue();
        return Executors.newScheduledThreadPool(core, new ThreadFactoryBuilder()
                .setNameFormat("ScheduledSrvc-%1$d")
                .setDaemon(true)
                .build());
    }

    /**
     * One daemon thread, registered with IProcessAlleviate as a low-priority executor, for
     * background IO work.
     */
    private ScheduledExecutorService buildBackgroundIoScheduledExecutorService() {
        IProcessAlleviate processAlleviate = IProcessAlleviate.getInstance();
        ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setNameFormat("BackgroundIoScheduledSrvc-%1$d")
                .setDaemon(true)
                .build());
        processAlleviate.registerLowPriorityExecutorService(service);
        return service;
    }

    /**
     * Builds one ThreadPoolExecutor whose core size, maximum size and keep-alive (in seconds) come
     * from CpsProperty, with daemon threads named MsgRcptExec-N. Both the validated
     * MessageReceiptExecutor and the legacy executor submit to that same pool.
     */
    private void initMsgReceiptExecutors() {
        int core = CpsProperty.ServiceExecutors.MSG_INIT_THREAD_COUNT.getValue();
        int max = CpsProperty.ServiceExecutors.MSG_MAX_THREAD_COUNT.getValue();
        TimeUnit keepAliveUnits = TimeUnit.SECONDS;
        long keepAlive = CpsProperty.ServiceExecutors.MSG_KEEP_ALIVE_SECONDS.getValue(keepAliveUnits);

        var builder = new ThreadFactoryBuilder();
        builder.setNameFormat("MsgRcptExec-%1$d");
        builder.setDaemon(true);
        Executor executor = new ThreadPoolExecutor(core, max, keepAlive, keepAliveUnits, new LinkedBlockingQueue<>(),
                builder.build());
        this.msgReceiptExecutor = new MessageReceiptExecutor(executor, new MessageValidator(this));
        this.legacyMsgReceiptExecutor = new LegacyMessageReceiptExecutor(executor);
    }

    /**
     * Builds the chain DefaultMessenger, then AuthorizedMessageSender, then AuthorityMessenger
     * over the given peer network. The previous authorized sender is unregistered from the event
     * bus first, so a rebuild leaves exactly one of them subscribed. The peer layer is attached
     * later, in finalizeMessengers.
     */
    private void initMessengers(PeerNetwork peerNetwork) {
        if (authorizedMessenger != null) {
            getEventBus().unregister(authorizedMessenger);
        }
        this.noAuthMessenger = new DefaultMessenger(peerNetwork, peer);
        this.authorizedMessenger = new AuthorizedMessageSender(noAuthMessenger, peerNetwork);
        getEventBus().register(authorizedMessenger);
        this.authorityMessenger = new AuthorityMessenger(authorizedMessenger, peerNetwork);
    }

    /**
     * Only the default and authorized messengers receive the peer layer. The authority messenger
     * sends through the authorized one.
     */
    private void finalizeMessengers(IPeerLayer peerLayer) {
        noAuthMessenger.setPeerLayer(peerLayer);
        authorizedMessenger.setPeerLayer(peerLayer);
    }

    /**
     * The public form asks for a non-immediate write. Startup uses the immediate form.
     */
    public void writeAppLog() {
        writeAppLog(false);
    }

    private void writeAppLog(boolean immediate) {
        serviceManager.getInstance(AppLogWriter.class).write(immediate);
    }

    String[] getStartArgs() {
        return startArgs;
    }

    public boolean isStarting() {
        return starting;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Registers the log directory as the "client-logs" file transfer module at INFO level. A
     * missing directory is only logged, and file transfer stays initialized.
     */
    private void initFileTransferService() {
        FileTransferService.init(1, 2, MessageHandlingTelemeter.noOpTelemeter());
        try {
            String moduleName = "client-logs";
            Path logDirectory = serviceManager.getInstance(AgentPaths.class).getLogDirectory();
            FileTransferService.getInstance().addModule(moduleName, logDirectory.toFile());
            FileTransferService.getInstance().setModuleLogLevel(moduleName, Level.INFO);
        } catch (FileNotFoundException e) {
            DebugException d = new DebugException("Problem adding 'client-logs' module! " + e, e);
            log.warn(d.getMessage(), d);
        }
    }

    /**
     * Starts the message id maps, loads the transport key pair and whitelist, builds the network
     * config and a new PeerController, and registers that controller on the event bus. It is
     * called at startup and again after deauthorization, so the certificate is rebuilt with the
     * current guid. It clears peerLayerSetup, so the new controller cannot start until
     * setupPeerLayer has wired it.
     */
    private void constructPeerControllers() {
        SharedMessageIdMap.init();
        ClientLegacyMessageIdMap.init();
        TransportKeyRepository transportKeyRepository = serviceManager.getInstance(TransportKeyRepository.class);
        KeyPair transportKeyPair = transportKeyRepository.get();
        Set<String> whitelistCertFingerprints = getWhitelistedCertFingerprints();
        ClientNetworkLayerConfig networkLayerConfig = createNetworkLayerConfig(whitelistCertFingerprints, transportKeyPair);
        ICode42CryptoFallback cryptoFallback = serviceManager.getInstance(ICode42CryptoFallback.class);
        peer = new PeerController(this, networkLayerConfig, cryptoFallback);
        getEventBus().register(peer);
        peerLayerSetup = false;
    }

    private ClientNetworkLayerConfig createNetworkLayerConfig(Set<String> whitelistedCerts, KeyPair transportKeyPair) {
        // A missing transport key pair fails here with IllegalArgumentException, before any
        // options are changed.
        Preconditions.checkArgument(transportKeyPair != null, "Must have key pair when creating network config");
        var options = networkLayerOptions;
        options.name = "Peer";
        ServiceConfig config = getConfig();
        options.numWorkers = config.servicePeer.inboundWorkers.getValue();
        options.numSecurityProviderWorkers = config.servicePeer.securityProviderWorkers.getValue();
        options.symmetricAlgorithm = SymmetricAlgorithm.fromId(config.servicePeer.securityProviderCipherId.getValue().byteValue());
        options.socketSendBufferSize = config.servicePeer.socketSendBufferSize.getValue();
        options.socketReceiveBufferSize = config.servicePeer.socketReceiveBufferSize.getValue();
        options.siteLocalTrafficClass = config.serviceBackup.lanTcpTrafficClass.getValue();
        options.trafficClass = config.serviceBackup.lanTcpTrafficClass.getValue();
        options.tcpNoDelay = config.serviceBackup.tcpNoDelay.getValue();
        options.securityEnabled = true;
        options.numSecurityProviderWorkers = config.servicePeer.securityProviderWorkers.getValue();
        options.keyPair = transportKeyPair;
        int cipherId = config.servicePeer.securityProviderCipherId.getValue();
        options.symmetricAlgorithm = SymmetricAlgorithm.fromId((byte) cipherId);
        options.watchNetworkInterfaces = true;
        options.outboundMessageBufferSize = config.servicePeer.outboundMessageBufferSize.getValue();
        options.siteLocalOutboundMessageBufferSize = config.servicePeer.siteLocalOutboundMessageBufferSize.getValue();
        options.maxMessageSize = config.servicePeer.maxMessageSize.getValue();
        options.useProxy = config.servicePeer.useProxy.getValue();
        options.localPACFile = serviceManager.getInstance(AgentPaths.class).getPacFile();

        log.info("Creating NetworkLayer with options={}", options);

        if (!options.securityEnabled) {
            log.info("Disabling NetworkLayer Security Provider!");
        }

        // The certificate is self-issued: subject and issuer share a common name made from the
        // decimal guid. It is generated again, valid for 120 days, on every call.
        X500Name subjectAndIssuer = SabreNetworkLayer.SABRE_X500_NAME_TEMPLATE.forCommonName(String.valueOf(getMyGuid()));
        var certificateFactory = serviceManager.getInstance(IC42CertificateFactory.class);
        var privateKeyAndCert = certificateFactory.certBuilder()
                .validityDuration(Duration.ofDays(120))
                .subject(subjectAndIssuer)
                .issuer(subjectAndIssuer)
                .generateCertificate();
        ICode42CryptoFallback cryptoFallback = serviceManager.getInstance(ICode42CryptoFallback.class);
        IMessagingSettingProvider settingProvider = serviceManager.getInstance(IMessagingSettingProvider.class);
        ICipherSuiteProvider cipherSuiteProvider = serviceManager.getInstance(ICipherSuiteProvider.class);
        // TLS uses that certificate, the injected cipher suite and setting providers, and the
        // whitelisted certificate fingerprints from getWhitelistedCertFingerprints.
        TlsConfigProvider tlsConfigProvider =
                TlsConfigProvider.publicUseBuilder(cryptoFallback, settingProvider, privateKeyAndCert, SystemProperties.getOs(),
                        cipherSuiteProvider)
                        .withWhitelistedCerts(whitelistedCerts)
                        .build();

        // A dedicated Netty pooled allocator, built with the builder's 2 MB chunk and arena
        // settings, caching only on Netty threads. It is passed to the Sabre options below.
        PooledByteBufAllocator agentTunedMemoryPool = new NettyPooledAllocatorBuilder()
                .chunk2Mb()
                .arenas(2, 2)
                .onlyCacheOnNettyThreads()
                .build();

        var builder = new SabreNetworkLayerOptions.Builder()
                .setSabreSocketOptions(new SabreSocketOptions())
                .customByteBufAllocator(agentTunedMemoryPool)
                .setTlsConfigProvider(tlsConfigProvider);
        // The traffic class is passed as a method reference, so the config value is read whenever
        // the supplier is called rather than captured once here.
        var networkLayerConfig = new ClientNetworkLayerConfig(settingProvider, options, builder.build(),
                config.serviceBackup.lanTcpTrafficClass::getValue);

        // The NIO layer factory is built from the same mutated options object as the rest of the
        // config.
        var clientNioNetworkLayerFactory = new ClientNioNetworkLayerFactory(options, cryptoFallback);

        networkLayerConfig.setNioNetworkLayerFactory(clientNioNetworkLayerFactory);

        return networkLayerConfig;
    }

    /**
     * peer.init must run first, because BackupController is built over peer.getPeerLayer(). When
     * startup is false (a rebuild), BackupService is handed the new controller here, because
     * startServices will not run again. If a backup agent is already registered, a warning is
     * logged and the existing agent stays.
     */
    private void initPeerAndBackupController(boolean startup) throws PeerException {
        peer.init();
        ICode42CryptoFallback cryptoFallback = serviceManager.getInstance(ICode42CryptoFallback.class);
        TransportKeyRepository transportKeyRepository = serviceManager.getInstance(TransportKeyRepository.class);
        // The supplier delays looking up SourceCodeExclusionService until BackupController asks
        // for it.
        Supplier<SourceCodeExclusionService> sourceCodeExclusionServiceSupplier =
                () -> serviceManager.getInstance(SourceCodeExclusionService.class);
        backup = new BackupController(this, peer.getPeerLayer(), cryptoFallback, transportKeyRepository,
                sourceCodeExclusionServiceSupplier);

        if (!startup) {
            BackupService backupService = serviceManager.getInstance(BackupService.class);
            backupService.setBackupController(backup);
        }

        try {
            peer.getPeerLayer().addRegularAgent(backup);
        } catch (AgentExistsException e) {
            log.warn("Backup agent already exists!", e);
        }
    }

    public FileCopierWorker getFileCopier() {
        return fileCopier;
    }

    /**
     * A package-private seam around the static PortTester, so port resolution can be driven from
     * tests.
     */
    PortTester.PortTesterResult getNextAvailablePort(Integer servicePort) {
        return PortTester.nextAvailablePort(servicePort);
    }

    void resolveServicePorts() {
        IServiceConfig configProvider = getConfigProvider();
        ServiceConfig config = configProvider.getConfig();
        Integer oldServicePort = config.getLocation().getPort();
        Integer oldHttpPort = config.serviceUI.servicePort.getValue();

        log.debug("Last used port was port={}", oldServicePort);

        PortTester.PortTesterResult newPorts = getNextAvailablePort(oldServicePort);

        if (!(Objects.equals(oldServicePort, newPorts.getServicePort())) || !(Objects.equals(oldHttpPort, newPorts.getHttpPort()))) {
            log.info("Ports have changed, updating config. oldServicePort={}, newServicePort={}, oldHttpPort={}, newHttpPort={}",
                     oldServicePort, newPorts.getServicePort(), oldHttpPort, newPorts.getHttpPort());

            config.location.setValue(HostAndPortUtil.from("0.0.0.0", newPorts.getServicePort()));
            config.serviceUI.servicePort.setValue(newPorts.getHttpPort());
            configProvider.persist();
        }
    }

    @Deprecated public ICPNative getNativeHelper() {
        return serviceManager.getInstance(ICPNative.class);

    }

    /**
     * On macOS and Linux, logs uid, gid, pid and the open files limit, with a warning when the
     * limit comes back null. On Windows, logs only the pid.
     */
    public void logIds() {
        if (SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Linux)) {
            log.info("uid: " + PosixProcessCommands.getuid());
            log.info("gid: " + PosixProcessCommands.getgid());
            log.info("pid: " + PosixProcessCommands.getpid());

            Long rlimit = PosixProcessCommands.getOpenFilesLimit();
            if (rlimit != null) {
                log.info("open files: cur={}", rlimit);
            } else {
                log.warn("open files: unknown, call to get open files limit returned null.");
            }

        }
        if (SystemProperties.isOs(Os.Windows)) {

            Win32JnaUtility utility = new Win32JnaUtility();
            log.info("pid: {}", utility.GetCurrentProcessId());
        }
    }

    private void runPlatformUpgrade(com.google.inject.Module cryptoModule) {
        PlatformUpgradeManager platformUpgradeManager = new PlatformUpgradeManager();
        platformUpgradeManager.run(new PlatformUpgradeModule(cryptoModule));
    }

    /**
     * When shouldUpgrade says so, runs the upgrade manager, records the current version and build
     * as last known, and persists them, so the next start does not repeat the upgrade. If a
     * restart was requested, restart() exits on a daemon thread. If this thread is still alive 120
     * seconds later, it logs an error and exits with a thread dump. An interrupt during that sleep
     * skips the exit. Any Throwable is logged and startup continues.
     */
    private void checkUpgrade() {
        try {
            long currentVersion = CPVersion.getVersion();
            long currentBuildNumber = CPVersion.getBuildNumberAsLong();
            IServiceConfig configProvider = getConfigProvider();
            ServiceConfig config = getConfig();
            if (shouldUpgrade(currentVersion, currentBuildNumber)) {
                String upgradeString = CPVersion.getProductVersion() + "(" + currentVersion + ")";
                HistoryLogger.info(getClass().getSimpleName() + "upgrade.applying", upgradeString);
                // This local restart shadows the static field of the same name; this.restart()
                // below calls the method.
                boolean restart = serviceManager.runUpgradeManager();
                HistoryLogger.info(getClass().getSimpleName() + "upgrade.complete", upgradeString);
                config.servicePeer.lastKnownVersion.setValue(currentVersion);
                config.servicePeer.lastKnownBuildNumber.setValue(currentBuildNumber);
                configProvider.persist();
                if (restart) {
                    this.restart();
                    try {
                        Thread.sleep(120000);
                        log.error("Unable to restart while upgrading. Please contact support@vendor.example");
                        exit(true);
                    } catch (InterruptedException e) {

                    }
                }
            }
        } catch (Throwable e) {
            log.error("Problem checking for upgrades! " + e, e);
        }
    }

    @VisibleForTesting
    void setLastKnownVersionIfNull() {
        ServiceConfig config = getConfig();
        Long lastKnownVersion = config.servicePeer.lastKnownVersion.getValue();
        if (lastKnownVersion == null) {
            Long installVersion = config.installVersion.getValue();
            Preconditions.checkNotNull(installVersion);
            log.info("lastKnownVersion not set, setting lastKnownVersion to installVersion {}", installVersion);
            config.servicePeer.lastKnownVersion.setValue(installVersion);
            config.servicePeer.lastKnownBuildNumber.setValue(CPVersion.getBuildNumberAsLong());
        }
    }

    @VisibleForTesting
    boolean shouldUpgrade(long currentVersion, long currentBuildNumber) {
        setLastKnownVersionIfNull();
        ServicePeerConfig servicePeer = getConfig().servicePeer;
        Long lastKnownVersion = servicePeer.lastKnownVersion.getValue();

        if (lastKnownVersion < currentVersion) {
            return true;
        } else if (lastKnownVersion.longValue() == currentVersion) {
            Long lastKnownBuildNumber = servicePeer.lastKnownBuildNumber.getValue();

            if (lastKnownBuildNumber == null) {
                lastKnownBuildNumber = 0L;
            }

            return lastKnownBuildNumber < currentBuildNumber;
        } else {
            return false;
        }
    }

    public Computer getCPC() {
        return getModel().getSocial().getCPC();
    }

    @Override
    public void cleanup(boolean dumpThreadsIfDebug) {
        if (alreadyCleaned.compareAndSet(false, true)) {
            try {
                CompletableFuture.runAsync(() -> cleanupImpl(dumpThreadsIfDebug))
                        .get(SHUTDOWN_CLEANUP_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
            } catch (Exception e) { // mostly timeout since we don't expect exceptions here
                log.warn("SHUTDOWN:: Unable to stop threads (cleanup)", e);
                dumpThreads("CLEANUP ERROR");
            }
        } else {
            log.info("SHUTDOWN:: SKIP cleanup since it's already been run.");
        }
    }

    /**
     * Returns null when the manager is absent or the lookup throws, so each caller in cleanupImpl
     * checks for null before using the result.
     */
    private <T> T getInstanceDuringCleanupOnly(Class<T> cls) {
        // can be safe to call in cleanup but not necessarily in production
        if (serviceManager == null) {
            return null;
        }
        try {
            return serviceManager.getInstance(cls);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stops components roughly in reverse order of startup: the app log writer, UI listening,
     * restores, the peer controller, SystemWatcher, all non-platform services, the plan network,
     * bandwidth, file transfer, backup teardown, the file copier and the peer layer factory. The
     * platform services and the network interface watcher come last, because earlier steps may
     * still use them. Each component is checked for null, so cleanup also works after a startup
     * that failed part way.
     */
    private void cleanupImpl(boolean dumpThreadsIfDebug) {
        Stopwatch sw = Stopwatch.createStarted();

        // Use a separate ever-ticking stopwatch to know how long services take shut down.
        // Same as the elapsed time in logs but can be read later and used in logs.
        Stopwatch swForServices = Stopwatch.createStarted();

        Stopwatch cleanUpStopwatch = Stopwatch.createStarted();

        // Renames whichever thread runs cleanupImpl, so its log lines and thread dumps show
        // STOPPING.
        Thread.currentThread().setName("STOPPING");
        log.info("SHUTDOWN:: Stopping service...");

        AppLogWriter appLogWriter = getInstanceDuringCleanupOnly(AppLogWriter.class);
        if (appLogWriter != null) {
            appLogWriter.shutdown();
        }

        UIService uiService = getInstanceDuringCleanupOnly(UIService.class);
        if (uiService != null) {
            uiService.stopListening(true);
        }

        log.debug("UI Shutdown took {}", Time.getLoggingElapsedTimeShortString(sw.elapsed().toMillis()));
        sw.reset();
        if (backup != null) {
            backup.shutdownRestore();
        }
        log.debug("Restore abort took {}", Time.getLoggingElapsedTimeShortString(sw.elapsed().toMillis()));
        sw.reset();
        if (peer != null) {
            getEventBus().unregister(peer);
            peer.stop();
            log.debug("Peer stop took {}", Time.getLoggingElapsedTimeShortString(sw.elapsed().toMillis()));
            sw.reset();
        }
        SystemWatcher.stop();
        log.debug("SystemWatcher stop took {}", Time.getLoggingElapsedTimeShortString(sw.elapsed().toMillis()));
        sw.reset();
        if (serviceManager != null) {
            serviceManager.stopAllExceptPlatform(swForServices);
            log.debug("ServiceManager stop took {}", Time.getLoggingElapsedTimeShortString(sw.elapsed().toMillis()));
            sw.reset();
        }
        if (planNetworkMgr != null) {
            planNetworkMgr.tearDown();
            log.debug("PlanNetworkManager tearDown took {}", Time.getLoggingElapsedTimeShortString(sw.elapsed().toMillis()));
            sw.reset();
        }
        if (bandwidthRateService != null) {
            bandwidthRateService.stopService();
            // Cleared so that a later initBandwidthRateModules call would build a new manager
            // instead of reusing the stopped one.
            bandwidthRateService = null;
            log.debug("BandwidthRateService stop took {}", Time.getLoggingElapsedTimeShortString(sw.elapsed().toMillis()));
            sw.reset();
        }

        FileTransferService.stop();

        if (backup != null) {
            backup.tearDown();
            log.debug("Backup tearDown took {}", Time.getLoggingElapsedTimeShortString(sw.elapsed().toMillis()));
            sw.reset();
        }
        if (fileCopier != null) {
            fileCopier.stop();
            log.debug("FileCopier stop took {}", Time.getLoggingElapsedTimeShortString(sw.elapsed().toMillis()));
            sw.reset();
        }

        ClientPeerLayerFactory peerLayerFactory = getInstanceDuringCleanupOnly(ClientPeerLayerFactory.class);
        if (peerLayerFactory != null) {
            peerLayerFactory.stop();
        }
        log.debug("ClientPeerLayerFactory stop took {}", Time.getLoggingElapsedTimeShortString(sw.elapsed().toMillis()));
        sw.reset();

        if (serviceManager != null) {
            serviceManager.stopPlatform(swForServices);
            log.debug("ServiceManager stop took {}", Time.getLoggingElapsedTimeShortString(sw.elapsed().toMillis()));
            sw.reset();
        }

        NetworkInterfaceWatcher.getInstance().stop();

        // Threads are dumped only when the caller asks and debug logging is on. The shutdown hook
        // passes true.
        if (dumpThreadsIfDebug && log.isDebugEnabled()) {
            dumpThreads("CLEANUP");
            log.debug("dumpThreads took {}", Time.getLoggingElapsedTimeShortString(sw.elapsed().toMillis()));
            sw.reset();
        }

        log.info("SHUTDOWN:: Finished cleanup after {}.", cleanUpStopwatch);
    }

    private void dumpThreads(String afterAction) {
        log.debug("-------------- THREADS AFTER {} --------------", afterAction);
        LoggerFactory.getCustomLogger().getThreadDumpLogger().dumpThreadsToComAndThreadLogs();
        log.debug("-------------- END THREADS AFTER {} --------------", afterAction);
    }

    /**
     * Fails with NullPointerException before startPlatform. getClientRuntime returns an empty
     * Optional instead for callers that must tolerate that.
     */
    public IApiClientRuntime getRuntime() {
        Preconditions.checkNotNull(runtime);
        return runtime;
    }

    @Override
    public void runPatchPreflight(IPreflight preflight) {
        Preconditions.checkNotNull(preflight);
        preflight.execute(this);
    }

    @Override
    public Optional<IClientRuntime> getClientRuntime() {
        return Optional.ofNullable(runtime);
    }

    @Override
    public boolean isAuthorizedRuntime() {
        // Before startPlatform there is no manager, so the runtime counts as not authorized.
        return serviceManager != null && serviceManager.isAuthorized();
    }

    @Override
    public Set<IEngineDiagResponder> getDiagnosticResponders() {
        return serviceManager != null ? serviceManager.getDiagnosticResponders() : Collections.emptySet();
    }

    public UIController getUI() {
        return ui;
    }

    public HttpTokenAuthorizer getHttpTokenAuthorizer() {
        return getUI().getHttpTokenAuthorizer();
    }

    /**
     * Both getters throw NullPointerException until initPeerAndBackupController has created the
     * controller. getOptionalBackupController is the form for callers that may run earlier.
     */
    @Override
    public BackupManager getBackup() {
        Preconditions.checkNotNull(backup);
        return backup;
    }

    public BackupController getBackupController() {
        Preconditions.checkNotNull(backup);
        return backup;
    }

    public Optional<BackupController> getOptionalBackupController() {
        return Optional.ofNullable(backup);
    }

    public boolean isBackupSetup() {
        return backup != null && backup.isSetUp();
    }

    public ILegacyPeerController getPeerController() {
        return getPeer();
    }

    @Override
    public PeerController getPeer() {
        return peer;
    }

    public ConfigUpdater getConfigUpdater() {
        return serviceManager.getInstance(ConfigUpdater.class);
    }

    public ServiceConfig getConfig() {
        return getConfigProvider().getConfig();
    }

    public IServiceConfig getConfigProvider() {
        return serviceManager.getInstance(IServiceConfig.class);
    }

    /**
     * A new updater is built per call and captures the current model, CPC, backup controller,
     * peer, config and user. Because getBackupController is one of them, it throws if backup was
     * never created. The callbacks let the updater save config, reset the migration config and
     * resend the license without holding this object.
     */
    private SocialNetworkUpdater newSocialNetworkUpdater() {
        return new SocialNetworkUpdater(
                getModel(),
                getCPC(),
                getBackupController(),
                getPeer(),
                getConfig(),
                getMyUser(),
                this::saveConfig,
                this::resetMigrationConfig,
                () -> getUI().sendComputerLicense(false));
    }

    public MessageReceiptExecutor getMessageReceiptExecutor() {
        return msgReceiptExecutor;
    }

    public LegacyMessageReceiptExecutor getLegacyMessageReceiptExecutor() {
        return legacyMsgReceiptExecutor;
    }

    public IServiceModel getModelProvider() {
        return serviceManager.getInstance(IServiceModel.class);
    }

    public ServiceModel getModel() {
        return getModelProvider().getModel();
    }

    private ServiceArguments getArguments() {
        return serviceManager.getInstance(ServiceArguments.class);
    }

    /**
     * The storage property rest_sslWhitelist wins, and SSL_WHITELIST from the deployment
     * properties is the fallback. No value at all gives an empty set. The string is split on
     * commas without trimming, so "a,b,a" gives {a, b}, while "a, b" keeps " b" with its leading
     * space.
     */
    private Set<String> getWhitelistedCertFingerprints() {
        UniversalStorageService udb = serviceManager.getInstance(UniversalStorageService.class);
        DeploymentPropertiesFile deployProperties = serviceManager.getInstance(DeploymentPropertiesFile.class);
        String rawFingerprints = udb.getPropertyString("rest_sslWhitelist")
                                    .orElse(deployProperties.getProperties().getProperty("SSL_WHITELIST", null));
        if (rawFingerprints == null) {
            return Set.of();
        }
        return ImmutableSet.copyOf(rawFingerprints.split(","));
    }

    /**
     * Starts the bandwidth manager if none exists, so calling this getter can create and start
     * one.
     */
    public BandwidthDatarateServiceManager getBandwidthRateService() {
        initBandwidthRateModules();
        return bandwidthRateService;
    }

    public EventBus getEventBus() {
        return serviceManager.getInstance(EventBus.class);
    }

    @Deprecated
    ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    ScheduledExecutorService getBackgroundIoScheduledExecutorService() {
        return backgroundIoScheduledExecutorService;
    }

    @Override
    public Computer getMyComputer() {
        return getModel().getSocial().getMyComputer();
    }

    @Override
    public User getMyUser() {
        return getModel().getSocial().getMyUser();
    }

    @Override
    public ISettingsManager getSettingsManager() {
        return settingsMgr;
    }

    public IPlanNetworkManager getPlanNetworkManager() {
        return planNetworkMgr;
    }

    @VisibleForTesting
    ClientServiceManager getServiceManager() {
        return serviceManager;
    }

    /**
     * Entry point for the service process.
     */
    public static void main(String[] args) {
        // Any startup failure exits, because exitOnFailure is true. Afterwards main waits on
        // MAIN_MONITOR unless exit has already set stopped, and it wakes when the shutdown hook or
        // exit's Windows branch calls notifyAll.
        service = new CPService();
        service.start(args, true);

        // Don't wait if it has already been stopped.
        if (!stopped) {
            synchronized (MAIN_MONITOR) {
                // wait for shutdown hook
                try {
                    MAIN_MONITOR.wait();
                } catch (InterruptedException iex) {
                    log.info("  Interrupted");
                    //noinspection ResultOfMethodCallIgnored
                    Thread.interrupted(); // if system is exiting, this succeeds harmlessly.  if there is
                    // a bug, we want the fact the thread was interrupted cleared.
                }
            }
        } else {
            log.info("Already stopped, don't wait.");
        }

        // On a Windows root install being restarted, halt so the Windows Services recovery restarts the service.
        if (SystemProperties.isOs(Os.Windows) && SystemProperties.isRootInstall() && restart) {
            log.warn("SHUTDOWN:: Allowing the Windows Services recovery to restart the service.");
            Runtime.getRuntime().halt(0);
        }

        log.info("SHUTDOWN:: Service stopped normally (exiting main method).");
    }

    /**
     * @param printStack if true, dump the threads to the logs (except in a dev environment).
     */
    public static void exit(boolean printStack) {
        stopped = true;
        if (printStack && !SystemProperties.isDevEnv()) {
            LoggerFactory.getCustomLogger().getThreadDumpLogger().dumpThreadsToComAndThreadLogs();
            log.info("Thread dump executed! Please check the threads log file.");
        }

        try {
            String appName = CPText.getAppName();
            HistoryLogger.info(CPService.class.getSimpleName() + ".stopped",
                               appName, CPVersion.getProductVersion(), String.valueOf(service.getMyGuid()));
        } catch (Exception e) {
            log.debugWithTraceStack("Unable to report to the history log that the app stopped", e);
        }

        log.info("*****  STOPPING  *****");
        if (!SystemProperties.isOs(Os.Windows)) {
            log.debug("Calling System.exit(0)");
            System.exit(0);
        } else {
            // Start a thread that waits on Windows for the service to stop.  If it doesn't stop in 25s, the thread
            // will dump threads and then halt.
            new WindowsShutdownThread().start();
            service.cleanup(!printStack);

            synchronized (MAIN_MONITOR) {
                log.debug("Notify main of shutdown.");
                MAIN_MONITOR.notifyAll(); // notify main method to exit
            }
        }
    }

    @Override
    public void restart() {
        Thread thread = new Thread(() -> {
            log.info("SHUTDOWN:: Restarting the service.");
            restart = true;

            if (!SystemProperties.isRootInstall() && !SystemProperties.isOs(Os.Macintosh)) {
                AgentPaths agentPaths = new AgentPaths();
                Path serviceDirectory = agentPaths.getWorkingDirectory();
                String pid = String.valueOf(ProcessHandle.current().pid());
                if (SystemProperties.isOs(Os.Windows)) {
                    try {
                        Path scriptPath = Path.of(SystemProperties.getTempDir() + "\\restart.bat");
                        createWindowsRestartScript(serviceDirectory, scriptPath);
                        // cmd's start with /B launches the batch file in the background with the
                        // pid as %1, and &exit closes the outer shell.
                        Runtime.getRuntime()
                               .exec(MessageFormat.format("cmd /C start \"\" /B \"{0}\" {1} &exit", scriptPath, pid));
                    } catch (Throwable t) {
                        log.error("Problem trying to run restart command!", t);
                    }
                } else if (SystemProperties.isOs(Os.Linux)) {
                    try {
                        Path scriptPath = Path.of(SystemProperties.getTempDir() + "/restart.sh");
                        createLinuxRestartScript(serviceDirectory, scriptPath);
                        Runtime.getRuntime().exec(MessageFormat.format("nohup {0} {1}", scriptPath, pid));
                    } catch (Throwable t) {
                        log.error("Problem trying to run restart command!", t);
                    }
                }
            }

            exit(false);
        });

        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The script repeatedly checks, about once a second using ping, whether the pid is still
     * listed as the service executable. Once its counter passes 30 it force-kills the pid. It then
     * starts the service executable and deletes itself. String.replace substitutes every
     * $servicePath occurrence, which is the script's only placeholder.
     */
    private static void createWindowsRestartScript(Path serviceDirectory, Path scriptPath) throws IOException {
        String servicePath = serviceDirectory + "\\LorbeTecService.exe";
        String script =
                """
                        @echo off
                        
                        set PID=%1
                        set /a ATTEMPT=1
                        
                        :retry
                        if %ATTEMPT% GTR 30 (
                          taskkill /F /PID %PID% > nul
                        )
                        
                        tasklist | findstr %PID% | findstr LorbeTecService.exe > nul
                        
                        if %ERRORLEVEL% EQU 0 (
                          ping -n 2 127.0.0.1 > nul
                          set /a ATTEMPT=%ATTEMPT%+1
                          if %ATTEMPT% LSS 40 (
                            goto :retry
                          )
                        )
                        
                        start "" /B "$servicePath"
                        start "" /B cmd /C del "%~f0" &exit
                        """;
        // Replaces the required placeholder.
        script = script.replace("$servicePath", servicePath);

        Files.writeString(scriptPath, script);
    }

    /**
     * The script checks the pid with ps once a second for at most 39 rounds, using kill -9 once
     * the count passes 30, and stops looping as soon as the process is gone. It then starts the
     * service from its directory at nice 19 in the background and removes itself. The \t escapes
     * in the text block become real tabs. The permissions give the owner read, write and execute
     * and everyone else read, so the owner can run the file through nohup.
     */
    private static void createLinuxRestartScript(Path serviceDirectory, Path scriptPath) throws IOException {
        String servicePath = serviceDirectory + "/bin/LorbeTecService";
        String script =
                """
                        #!/bin/bash
                        
                        PID=$1
                        ATTEMPT=1
                        
                        while [ $ATTEMPT -lt 40 ]
                        do
                        \tif [[ $ATTEMPT -gt 30 ]]; then
                        \t\tkill -9 $PID > /dev/null 2>&1
                        \tfi
                        
                        \tps -p $PID > /dev/null 2>&1
                        \tRESULT=$?
                        \tif [[ $RESULT -ne 0 ]]; then
                        \t\tbreak
                        \tfi
                        \tsleep 1
                        \t(( ATTEMPT++ ))
                        done
                        
                        cd "$serviceDirectory"
                        nice -n 19 "$servicePath" &
                        rm -- "$0"
                        """;
        // Replaces the required placeholders.
        script = script
                .replace("$serviceDirectory", serviceDirectory.toString())
                .replace("$servicePath", servicePath);

        Files.writeString(scriptPath, script);

        EnumSet<PosixFilePermission> permissions = EnumSet.of(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE,
                PosixFilePermission.GROUP_READ,
                PosixFilePermission.OTHERS_READ
        );

        Files.setPosixFilePermissions(scriptPath, permissions);
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("myComputer=").append(getMyComputer());
        if (startArgs == null) {
            buffer.append(", startArgs=").append("null");
        } else {
            buffer.append(", startArgs=").append(Arrays.asList(startArgs));
        }
        buffer.append(", peer=").append(peer);
        buffer.append(", backup=").append(backup);
        buffer.append(", ui=").append(ui);
        buffer.append(", config=").append(getConfig());
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public Computer getComputer(long id) {
        return getModel().getSocial().getComputer(id);
    }

    @Override
    public String getAppCode() {
        return "CPS";
    }

    @Override
    public void deauthorize(Enum<?> reauthorizeError, String reason) {
        // Keep the current guid
        long newGuid = getMyGuid();
        deauthorizeWithGuid(newGuid, false, reauthorizeError, reason);
    }

    /**
     * The work runs inside Authorizer.run. An interrupt or a timeout from that call is only
     * logged, and nothing is rethrown to the caller.
     */
    public void deauthorizeWithGuid(long newGuid, boolean loggingIn, Enum<?> reauthorizeError, String reason) {
        try {
            Authorizer.run(() -> {
                deauthorizeImpl(false, newGuid, loggingIn, reauthorizeError, reason);
            });
        } catch (InterruptedException | TimeoutException e) {
            log.error("Unable to deauthorize", e);
        }
    }

    /**
     * This is used when the Service discovers an internal problem with the identity like a clone has been detected and
     * should generate a new guid
     */
    public void deauthorizeWithNewGuid(boolean loggingIn, Enum<?> reauthorizeError, String reason) {
        try {
            Authorizer.run(() -> {
                deauthorizeImpl(true, null, loggingIn, reauthorizeError, reason);
            });
        } catch (InterruptedException | TimeoutException e) {
            log.error("Unable to deauthorize", e);
        }
    }

    /**
     * Synchronized so two deauthorizations cannot interleave. The order matters: the license,
     * login key, UI listener, plan network, backup, peer and file copier are torn down first. The
     * identity then changes, the services are deauthorized and local files are deleted. Finally
     * the file copier and saved attributes are restored, the model is saved, and after startup the
     * peer layer and UI are rebuilt.
     */
    private synchronized void deauthorizeImpl(final boolean generateNewGuid, final Long newGuid, final boolean loggingIn,
            final Enum<?> reauthorizeError, final String reason) {
        try {
            boolean authenticated = getModel().isAuthenticated();
            final boolean authorized = getModel().isAuthorized();
            // Captured before anything is torn down. It later decides whether the UI listener is
            // stopped and restarted and where AgentPaths comes from.
            final boolean authorizedAndStarted = authorized && serviceManager.isUniversalServicesStarted();

            if (getModel().isAuthenticated()) {
                log.warn("DEAUTHORIZE - {}, generateNewGuid={}, oldGuid={}, newGuid={}, loggingIn={}, authorized={}, reauthorizeError={}",
                        reason, generateNewGuid, getMyGuid(), newGuid, loggingIn, authorized, reauthorizeError);
            } else {
                log.info("DEAUTHORIZE - {}, generateNewGuid={}, oldGuid={}, newGuid={}, loggingIn={}, authorized={}, reauthorizeError={}",
                        reason, generateNewGuid, getMyGuid(), newGuid, loggingIn, authorized, reauthorizeError);
            }

            getModel().setLicense(null);

            // Clear the Login Key
            getServiceManager().getInstance(KeyStorage.class).clearLoginKey();
            if (getUI() != null) {
                getUI().sendComputerLicense(false);
            }
            if (authorizedAndStarted) {
                UIService uiService = serviceManager.getInstance(UIService.class);
                if (uiService != null) {
                    uiService.stopListening(false);
                }
            }

            // remember
            long lastAuth = getModel().getAppState().getLastAuthorizedTime();
            String username = getModel().getSocial().getMyUser().getUsername();

            // Uses the manager's AgentPaths when authorized services are running, and a new
            // AgentPaths otherwise.
            AgentPaths agentPaths = authorizedAndStarted ? serviceManager.getInstance(AgentPaths.class) : new AgentPaths();

            if (getPlanNetworkManager() != null) {
                getPlanNetworkManager().tearDown();
            }
            if (backup != null && getBackup().isSetUp()) {
                getBackup().tearDown();
            }

            if (getPeer() != null) {
                getEventBus().unregister(getPeer());
                getPeer().deauthorize();
            }

            // clean up before we reset the model
            if (getFileCopier() != null) {
                getFileCopier().stop();
            }
            if (getSettingsManager() != null && getBandwidthRateService() != null) {
                getBandwidthRateService().stopService();
                bandwidthRateService = null;
            }

            // A new guid is generated, or else the given one is applied. The latter requires
            // newGuid to be non-null, otherwise IllegalArgumentException is thrown before any
            // services are deauthorized.
            if (generateNewGuid) {
                getIdentityInfo().generateNewIdentity(reason);
            } else {
                Preconditions.checkArgument(newGuid != null);
                getIdentityInfo().changeIdentity(newGuid, reason);
            }

            // Deauthorize the services
            if (getServiceManager() != null) {
                getServiceManager().deauthorize();
            }

            resetMigrationConfig();

            // Removes the key import file, the file copier file, the PAC file, the backup cache
            // directory and the metadata directory. Each failure is logged and the rest still run.
            deleteFile(agentPaths.getSecurityKeyImportFile().toFile());
            deleteFile(agentPaths.getFileCopierFile().toFile());
            deleteFile(agentPaths.getPacFile().toFile());

            ServiceConfig config = getConfig();
            File cacheDir = fileUtilityService.newFile(config.serviceBackup.backup.cachePath.getValue());
            boolean cachedDeleted = fileUtilityService.deleteAll(cacheDir, true, false);
            if (cachedDeleted) {
                log.info("CACHE DELETED cacheDir=" + cacheDir);
            }

            deleteAllMetadataCaches(agentPaths);

            // re-create stuff we just deleted
            fileCopier = new FileCopierWorker(getModel().getCopyQueue());
            getFileCopier().start();

            // Restore these attributes so the last authorized time and username are preserved.
            getModel().getAppState().setLastAuthorizedTime(lastAuth);
            getModel().getSocial().getMyUser().setUsername(username);

            // A reauthorize error is recorded only when the model was authenticated beforehand.
            if (authenticated && reauthorizeError != null) {
                getModel().getAppState().setReauthorizeError(reauthorizeError);
            }

            getModel().getSocial().notifyObservers();

            // Save model to disk.
            getModel().save();

            // now restart things that were deauthorized
            if (!starting) {
                getUI().addObservers();

                // Rebuild the peer layer with the new guid
                constructPeerControllers();
                restartPeerLayer();
                getUI().clearHttpAuthTokens();
                if (authorizedAndStarted) {
                    UIService uiService = serviceManager.getInstance(UIService.class);
                    if (uiService != null) {
                        uiService.startListening();
                    }
                }

                if (!loggingIn) {
                    // Only send the license now if we are not logging in.
                    getUI().sendComputerLicense(false);
                }
            }
        } finally {
            // Runs even when a step above throws. The exception still reaches the caller after the
            // app log write.
            writeAppLog();
            log.info("DEAUTHORIZE FINISHED");
        }
    }

    /**
     * Existence is checked after the delete attempt, so the first branch covers any case where the
     * directory is gone afterwards. Otherwise the deleteAll result decides between the info and
     * warning messages.
     */
    private void deleteAllMetadataCaches(AgentPaths agentPaths) {
        File metadataDir = agentPaths.getMetadataDirectory().toFile();
        boolean metadataDeleted = fileUtilityService.deleteAll(metadataDir, true, false);
        if (!metadataDir.exists()) {
            log.info("NO METADATA TO DELETE, metadataDir={}", metadataDir);
        } else if (metadataDeleted) {
            log.info("METADATA DELETED, metadataDir={}", metadataDir);
        } else {
            log.warn("METADATA NOT DELETED, metadataDir={}", metadataDir);
        }
    }

    private void restartPeerLayer() {
        if (peer != null) {
            setupPeerLayer(false);
            startPeerLayer();
        } else {
            log.warn("No peer layer exists, unable to restart");
        }
    }

    /**
     * The steps run in dependency order. Messengers come before settings, which use
     * authorityMessenger. Peer init comes before the finalize steps, which need the peer layer.
     * The plan network needs the authorized messenger and the peer layer, and V3 backup needs the
     * backup controller. A PeerException leaves peerLayerSetup false, and other exceptions
     * propagate. With no peer controller, nothing happens.
     */
    private void setupPeerLayer(boolean startup) {
        if (peer != null) {
            try {
                peerLayerSetup = false;
                initMessengers(getModel().getPeerNetwork());
                initSettings(authorityMessenger);
                initPeerAndBackupController(startup);
                finalizeMessengers(getPeer().getPeerLayer());
                finalizeSettings(getPeer().getPeerLayer());
                initPlanNetwork(authorizedMessenger, getPeer().getPeerLayer(), getModel().getPeerNetwork());
                initV3Backup(getPeer().getPeerLayer());
                peerLayerSetup = true;
            } catch (PeerException e) {
                peerLayerSetup = false;
                DebugException d = new DebugException("Problem restarting peer layer! " + e, e);
                log.warn(d.getMessage(), d);
            }
        }
    }

    /**
     * Throws if no peer controller exists, and does nothing unless setup completed. Here
     * PeerService gets the controller with true, while startServices passes false.
     */
    private void startPeerLayer() {
        Preconditions.checkNotNull(peer);
        if (peerLayerSetup) {
            try {
                PeerService peerService = serviceManager.getInstance(PeerService.class);
                peerService.setPeerController(peer, true);
                peer.start();
            } catch (PeerException e) {
                DebugException d = new DebugException("Problem starting peer layer! " + e, e);
                log.warn(d.getMessage(), d);
            }
        }
    }

    /**
     * The user must already be in the model, otherwise IllegalStateException is thrown. A login
     * key from the message is saved, and some login key must exist afterwards. Key changes are
     * measured against the keys stored before this call. Then the identity takes authDate and
     * newGuid, the keys are updated, the license is changed, AuthorizedEvent is posted, password
     * hashes are updated, and the UI receives the license.
     */
    public void authorize(CPCLoginMessage request, CPCLoginResponseMessage msg, ArchiveDataKeys newKeys,
            String passwordHashv1, boolean userManuallyEnteredPassword, boolean autoAuth, boolean deferred) {

        final int myUserId = msg.getUserId();
        final CPLicense lic = msg.getLicense();
        IArchiveKey loginKey = msg.getLoginKey();
        final Long authDate = msg.getAuthDate();
        final Long newGuid = msg.getNewGuid();

        IArchiveKey dataKey = newKeys.getDataKey();
        IEncryptedArchiveKey secureDataKey = newKeys.getSecureDataKey();
        IEncryptedArchiveKey secureDataKeyQA = newKeys.getSecureDataKeyQA();
        SecurityKeyType securityKeyType = newKeys.getSecurityKeyType();

        log.trace("BackupService",
                  "authorize",
                  new Object[] {"myUserId=" + myUserId, lic,
                  loginKey,
                  dataKey,
                  secureDataKey,
                  secureDataKeyQA,
                  userManuallyEnteredPassword});
        log.info("AUTHORIZE with CPC - " + lic);

        final User myUser = getModel().getSocial().getUser(myUserId);
        Preconditions.checkState(myUser != null, "Should have already added the user to the model.");

        final KeyStorage keyStorage = getServiceManager().getInstance(KeyStorage.class);
        if (loginKey != null) {
            keyStorage.saveLoginKey(loginKey);
        }

        Objects.requireNonNull(keyStorage.getLoginKey(), "Login key must exist");

        // get current keys
        ArchiveDataKeys previousKeys = getRuntime().run(new ArchiveDataKeysGetApiCmd());

        boolean custom = SecurityKeyType.CustomKey == securityKeyType;
        // Importing only happens when no data key is stored yet and the new type is CustomKey. A
        // non-empty file holding "generate" creates a new V1 key without metadata, and any other
        // content is deserialized as a V1 key. Either way the file is then deleted. An empty file,
        // or any read or parse error, leaves read false, keeps the file and logs a warning.
        if (!previousKeys.dataKeyExists() && custom) {
            Path importFile = new AgentPaths().getSecurityKeyImportFile();
            if (importFile.toFile().exists()) {
                boolean read = false;
                log.info("IMPORT custom security key from " + importFile);
                try {
                    final byte[] bytes = fileUtilityService.readBytes(importFile.toString());
                    if (bytes != null && bytes.length > 0) {
                        String key = new String(bytes);

                        if (key.trim().equalsIgnoreCase(GENERATE)) {
                            // Generate a new key now
                            IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
                            IArchiveKeyFactory keyFactory = factory.createArchiveKeyFactory();
                            dataKey = keyFactory.createWithoutMetadata();
                            read = true;
                        } else {
                            // import an existing key
                            IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
                            IArchiveKeySerializer serializer = factory.createArchiveKeySerializer();
                            dataKey = serializer.deserialize(key);
                            read = true;
                        }

                        deleteFile(importFile.toFile());
                        log.info("  Security key imported");
                    }
                } catch (FileNotFoundException e) {
                    // no problem, no file found so don't import. This is the normal case
                    log.debug("Unable to read import_key, no file found. " + importFile);
                } catch (Throwable t) {
                    log.warn("Unable to read local security key file, " + t.getMessage());
                }
                if (!read) {
                    log.warn("Unable to import custom security key file from " + importFile);
                }
            }
        }

        // A null secure key in the message counts as unchanged, whereas for the QA key a null
        // against a stored value counts as a change. Example: stored AccountPassword and incoming
        // CustomKey makes typeChanged true.
        final boolean typeChanged = previousKeys.getSecurityKeyType() != securityKeyType;
        final boolean sdkChanged = secureDataKey != null && !Objects.equals(secureDataKey, previousKeys.getSecureDataKey());
        final boolean sdkQAChanged = !Objects.equals(secureDataKeyQA, previousKeys.getSecureDataKeyQA());

        // While the model marks the secure data key as bad and the message carries no data key,
        // the previously stored key is kept instead of being cleared.
        if (dataKey == null && previousKeys.dataKeyExists() && getModel().isSecureDataKeyBad()) {
            dataKey = previousKeys.getDataKey();
        }

        getIdentityInfo().authorize(authDate, newGuid);
        getIdentityInfo().log();

        // update storage with new keys
        ArchiveDataKeys updatedKeys = getRuntime().run(new ArchiveDataKeysUpdateApiCmd(securityKeyType, dataKey, secureDataKey, secureDataKeyQA));

        checkForBadSecureDataKey(request, msg, autoAuth, deferred, sdkChanged);

        // The last argument is true when the key type, secure key or QA key changed.
        getBackupController().setDataKey(updatedKeys.getDataKey(), false, typeChanged || sdkChanged || sdkQAChanged);

        getModel().getAppState().setLastAuthorizedTime(Time.getNowInMillis());

        changeLicense(lic);

        getEventBus().post(new AuthorizedEvent());

        boolean updatedConfigPassword = updatePasswordHashes(passwordHashv1, userManuallyEnteredPassword, deferred, autoAuth);

        initBandwidthRateModules();

        getUI().sendComputerLicense(updatedConfigPassword);

        // Notify observers immediately
        getModel().getSocial().notifyObservers();
    }

    public void authorizeServiceManager() {
        if (serviceManager != null) {
            serviceManager.authorize(false);
        }
    }

    /**
     * Saves a new hash (if there is one) to the ServiceConfig and offline password hash
     * repository.  The ServiceConfig is only updated if the password was manually entered by the
     * user or if the autoLogin option is set TRUE.
     *
     * @return true if the hash in the ServiceConfig was updated
     */
    @VisibleForTesting
    boolean updatePasswordHashes(String passwordHashV1, boolean userManuallyEnteredPassword, boolean deferred,
            boolean autoAuth) {
        // A deferred call or a blank hash returns false without touching anything. Otherwise the
        // v1.1 hash is derived, with autoAuth passed in, and is always stored in the offline
        // repository. Config is updated only when the password was typed or the login command
        // reports automatic login, uiConfig.autoLogin is on, and the stored hash differs. Example:
        // typed password, autoLogin on and a new hash saves the config and returns true.
        if (!deferred && !StringUtils.isBlank(passwordHashV1)) {
            final ServiceUIConfig uiConfig = getConfig().serviceUI;
            final boolean autoLogin = getRuntime().run(new LoginIsAutomaticApiCmd());
            final IPasswordHashUtils hashUtils = getServiceManager().getInstance(IPasswordHashUtils.class);
            final String passwordHashv1_1 = hashUtils.getPasswordHashV11(passwordHashV1, autoAuth);

            getOfflinePasswordHashRepository().set(passwordHashv1_1);

            if (userManuallyEnteredPassword || autoLogin) {
                if (uiConfig.autoLogin.getValue() && !Objects.equals(passwordHashv1_1, uiConfig.autoLoginPasswordHash.getValue())) {
                    uiConfig.autoLoginPasswordHash.setValue(passwordHashv1_1);
                    saveConfig();
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Manages the secure-data-key-bad flag in three cases. A bad flag with no data key clears the
     * flag. A manual, deferred login whose response has a secure key but no data key sets the
     * flag, unless the secure key changed. An automatic login with the flag set clears it only
     * when the secure key changed. Any Throwable is logged, so authorize continues.
     */
    private void checkForBadSecureDataKey(CPCLoginMessage request, CPCLoginResponseMessage msg, boolean autoAuthorize, boolean deferred,
            boolean isSecureDataKeyChanged) {
        try {
            ArchiveDataKeys keys = getRuntime().run(new ArchiveDataKeysGetApiCmd());

            log.trace("CREATE_ARCHIVE_KEY:: autoAuthorize={}, deferred={}, messageSecureDataKey={}, isSecureDataKeyChanged={}, dataKeyExists={}", autoAuthorize,
                    deferred, isSecureDataKeyChanged, msg.getSecureDataKey(), keys.dataKeyExists(), msg);

            // If we're in the bad state and no longer have our data key, we can't offer to create
            // an archive password, so disable the feature.
            if (getModel().isSecureDataKeyBad() && !keys.dataKeyExists()) {
                log.info("CREATE_ARCHIVE_KEY:: DISABLE. We lost our data key so we can't create an archive password.");
                getModel().setSecureDataKeyBad(false);
                getModel().save();
            } else if (!autoAuthorize && deferred && msg.getDataKey() == null && msg.getSecureDataKey() != null) {
                // Make sure we got the data key back from the user in the request, but not back from the CPC.
                assert (request.getDataKey() != null);
                if (!isSecureDataKeyChanged) {
                    log.info("CREATE_ARCHIVE_KEY:: ENABLE. Need to prompt user to create an archive password.");

                    // Store the data key we sent over on the request in storage, since we did not receive it on the msg.
                    runtime.run(new ArchiveDataKeysUpdateApiCmd(
                            SecurityKeyType.PrivatePassword,
                            request.getDataKey(),
                            msg.getSecureDataKey(),
                            msg.getSecureDataKeyQA()));

                    getModel().setSecureDataKeyBad(true);
                    getModel().save();
                    getUI().sendComputerLicense(false);
                } else {
                    log.trace("CREATE_ARCHIVE_KEY:: Not enabling prompt, key changed. User already existed.");
                }
            } else if (autoAuthorize && getModel().isSecureDataKeyBad()) {
                if (isSecureDataKeyChanged) {
                    log.info("CREATE_ARCHIVE_KEY:: DISABLE. User has created an archive password.");
                    getModel().setSecureDataKeyBad(false);
                    getModel().save();
                    getUI().sendComputerLicense(false);
                } else {
                    log.trace("CREATE_ARCHIVE_KEY:: Not disabling, key didn't change. Still waiting for user to create.");
                }
            }
        } catch (Throwable e) {
            log.warn("CREATE_ARCHIVE_KEY:: Unexpected exception.", e);
        }
    }

    /**
     * An exception from deleteAll counts as a failed delete. Each outcome goes to the log and to
     * standard out.
     */
    private void deleteFile(File file) {
        boolean deleted = false;
        try {
            deleted = fileUtilityService.deleteAll(file);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
        if (deleted) {
            log.info("DELETED file=" + file);
            System.out.println("DELETED file=" + file);
        } else {
            log.warn("FAILED to delete file=" + file);
            System.out.println("FAILED to delete file=" + file);
        }
    }

    /**
     * The given license has changed. Stores it in the model and sets up the backup layer, or notifies it of the
     * license change if it is already set up.
     */
    public void changeLicense(CPLicense lic) {
        log.trace(CPService.class.getSimpleName(), "changeLicense", lic);

        getModel().getAppState().setReauthorizeError(null);
        getModel().setLicense(lic);
        getModel().save();

        // backup must already exist here. The first license sets it up, and later licenses only
        // notify it.
        if (!backup.isSetUp()) {
            backup.setUp();
        } else {
            backup.licenseChanged();
        }
    }

    /**
     * Returns false when not authorized, when the password is blank, or when no offline hash is
     * stored. Otherwise it hashes in two stages: first with the auth rules' salt, then with the
     * salt taken from the stored v1.1 hash. The result must equal the stored hash.
     */
    public boolean isPasswordMatch(String clearTextPassword) {
        Optional<String> currentHashV1_1 = getOfflinePasswordHashRepository().get();
        if (!getModel().isAuthorized() ||
                StringUtils.isBlank(clearTextPassword) ||
                currentHashV1_1.isEmpty()) {
            return false;
        }

        byte[] saltV1 = DependencyInjectionBridge.getDependency(AuthorizedService.class).getAuthRules().getSalt();
        String hashV1 = StringHasher.C42.hash(clearTextPassword, saltV1);

        byte[] saltV1_1 = ClientStringHasher.C42V2.getSalt(currentHashV1_1.get());
        String hashV1_1 = ClientStringHasher.C42V2.hash(hashV1, saltV1_1);

        return hashV1_1.equals(currentHashV1_1.get());
    }

    @Override
    public long getMyGuid() {
        // Returns 0 before the platform exists, so early callers get a guid of 0 instead of a
        // failed lookup.
        if (getServiceManager() == null) {
            return 0;
        }
        return getIdentityInfo().getGuid();
    }

    public IdentityInfo getIdentityInfo() {
        return serviceManager.getInstance(IdentityInfo.class);
    }

    public OfflinePasswordHashRepository getOfflinePasswordHashRepository() {
        return serviceManager.getInstance(OfflinePasswordHashRepository.class);
    }

    /**
     * The peer decides whether the remote guid is blacklisted, the UI is told the result, and
     * restore queue observers are notified.
     */
    public void connected(long remoteGuid) {
        // Check to see if we need to blacklist this connection.
        boolean blackListed = getPeer().updateConnectionModifiers(remoteGuid);

        getUI().sendComputerConnected(remoteGuid, blackListed);
        getModel().getRestoreQueue().notifyObservers();
    }

    public boolean isUpgrading() {
        AlertModel alerts = getModel().getAlerts();
        // Either a downloading-patch alert or an applying-patch alert counts as an upgrade in
        // progress.
        return alerts.get(DownloadingPatchAlert.GUID) != null || alerts.get(ApplyingPatchAlert.GUID) != null;
    }

    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }

    /**
     * Waits up to 25 seconds on its own monitor. Whether woken or timed out, it then dumps threads
     * and halts. As a daemon it does not hold the JVM open, so if the process ends first the halt
     * never happens.
     */
    private static class WindowsShutdownThread extends Thread {

        private static final long WAIT_FOR_CLEAN_SHUTDOWN = 25 * 1000;

        WindowsShutdownThread() {
            super("WindowsShutdownThread");
            // Daemon threads don't keep the JVM running.
            super.setDaemon(true);
        }

        @Override
        public void run() {
            super.run();

            synchronized (this) {
                try {
                    //suspend this monitor until there's a notification or the time runs out.
                    log.warn("WindowsShutdownThread...waiting for clean shutdown.");
                    wait(WAIT_FOR_CLEAN_SHUTDOWN);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            log.warn("WindowsShutdownThread...timeout waiting for shutdown.  Dumping threads:");
            LoggerFactory.getCustomLogger().getThreadDumpLogger().dumpThreadsToComAndThreadLogs();
            // Halt so that the Windows Services recovery can start up the service again.
            log.warn("WindowsShutdownThread...calling halt. Windows Services recovery may restart the service.");
            Runtime.getRuntime().halt(0);
        }
    }

    /**
     * SystemWatcher runs this on its 5-minute delay. A missing default config file stops the
     * service through stop() and reports the check as failed.
     */
    public class FilesRemovedSystemCheck implements ISystemCheck {

        public long getDelay() {
            return 5 * 60 * 1000; //5 minutes
        }

        public boolean performCheck() {
            File defaultConfigFile = getConfig().getDefaultConfig();
            if (!defaultConfigFile.exists()) {
                String msg = "Default config file has been removed!! Stopping CPService";
                log.error(msg, new DebugException(msg));
                stop();
                return false;
            }
            return true;
        }
    }

    // **********************************************************
    // * Network methods
    // **********************************************************

    @Override
    public PeerLocation getIdentifyingLocation() {
        return new PeerLocation(getMyGuid(), getConfig().getLocation());
    }

    public void saveConfig() {
        getServiceManager().getInstance(IServiceConfig.class).saveConfig();
    }

    public void saveConfigNow() {
        getServiceManager().getInstance(IServiceConfig.class).saveConfigNow();
    }

    public ConfigUpdater.Result saveConfig(long waitMillis) {
        return getServiceManager().getInstance(IServiceConfig.class).saveConfig(waitMillis);
    }

    /**
     * True when any backup set in the config is not visible. An empty set map gives false.
     */
    public boolean isUnderLegalHold() {
        return getConfig().getServiceBackupConfig().getBackupConfig().getBackupSetsConfigMap().values().stream()
                .anyMatch(backupSet -> !backupSet.isVisible());
    }
    
    public void updateSocialNetwork() {
        newSocialNetworkUpdater().updateSocialNetwork();
    }

    public void updateSocialNetwork(
            final int myUserId,
            final Long socialNetworkDate,
            final Collection<User> users,
            final Collection<Computer> computers,
            final Collection<TargetComputerUsage> targetComputerUsages,
            final Map<Long, Long> backupSetIdPlanUids,
            final Map<Long, Set<Long>> planUidDestinationIds,
            final boolean reset,
            final boolean notifySocial) {
        newSocialNetworkUpdater().updateSocialNetwork(
                myUserId,
                socialNetworkDate,
                users,
                computers,
                targetComputerUsages,
                backupSetIdPlanUids,
                planUidDestinationIds,
                reset,
                notifySocial);
    }

    /**
     * Deletes the migration conf files through MigrationUtils and clears the three migration
     * fields in the model. The model is not saved here.
     */
    private void resetMigrationConfig() {
        MigrationUtils.deleteUsmtConfFiles();
        getModel().setMigrationCoreConfigFilePath(null);
        getModel().setMigrationCustomConfigFilesPaths(null);
        getModel().setMigrationLatestStoredFileTimestamp(null);
    }

    public void updateProviderSocialNetwork(
            final long providerClusterGuid,
            final Collection<User> users,
            final Collection<Computer> computers,
            final Collection<TargetComputerUsage> targetComputerUsages,
            final Map<Long, Long> backupSetIdPlanUids,
            final Map<Long, Set<Long>> planUidDestinationIds) {
        newSocialNetworkUpdater().updateProviderSocialNetwork(
                providerClusterGuid,
                users,
                computers,
                targetComputerUsages,
                backupSetIdPlanUids,
                planUidDestinationIds);
    }

    /**
     * Synchronized and idempotent: it returns while a manager exists. Cleanup and deauthorization
     * null the field, so the next call builds and starts a new one.
     */
    private synchronized void initBandwidthRateModules() {
        if (bandwidthRateService != null) {
            return;
        }

        bandwidthRateService = new BandwidthDatarateServiceManager(this);
        bandwidthRateService.startService();
    }

    /**
     * Universal services start before PeerService and BackupService are handed their controllers.
     * Authorizing services and posting user activity status happen only when the model is
     * authorized.
     */
    private void startServices() throws Exception {
        serviceManager.startUniversalServices();
        serviceManager.getInstance(PeerService.class).setPeerController(peer, false);
        serviceManager.getInstance(BackupService.class).setBackupController(backup);
        if (getModel().isAuthorized()) {
            serviceManager.authorize(true);
            serviceManager.getInstance(UserActivityWatcherService.class).postCurrentStatus();
        }
    }

    /**
     * Builds a new SettingsManager on each peer layer setup, over the model's settings storage,
     * and it reaches the authority through the given messenger.
     */
    private void initSettings(AuthorityMessenger messenger) {
        SettingsStorageModel storage = getModel().getSettingsStorage();
        SettingsResolver resolver = new SettingsResolver();
        MessageFactory messageFactory = new MessageFactory();
        AuthoritySettingsProxy authProxy = new AuthoritySettingsProxy(messenger, messageFactory, storage);
        this.settingsMgr = new SettingsManager(storage, resolver, authProxy, getEventBus());
    }

    private void finalizeSettings(PeerLayer peer) {
        try {
            // The cast depends on settingsMgr being the SettingsManager built by initSettings. If
            // an agent already exists, the existing one is kept.
            peer.addRegularAgent(new SettingsAgent((SettingsMessageHandler)settingsMgr, msgReceiptExecutor));
        } catch (AgentExistsException e) {
            log.debug("Settings agent already exists, will use existing");
        }
    }

    /**
     * Builds a new plan network manager over the peer layer and the authorized messenger,
     * recording the guid current at setup. It registers a StorageAuthorizer that sends through the
     * default messenger, plus the plan network agent. If either agent already exists, the
     * registered one is kept.
     */
    private void initPlanNetwork(AuthorizedMessageSender messenger, PeerLayer peer, PeerNetwork peerNetwork) {
        PlanNetworkModel planNetworkModel = getModel().getPlanNetwork();
        PlanNetworkMessageFactory messageFactory = new PlanNetworkMessageFactory();
        StorageManager storageManager = new StorageManager(planNetworkModel, peer, peerNetwork, messageFactory, getEventBus());
        PlanNetworkMessenger authProxy = new PlanNetworkMessenger(messenger, messageFactory);
        planNetworkMgr = new PlanNetworkManager(peerNetwork, planNetworkModel, this, storageManager, authProxy, getModel().getSocial(),
                                                getEventBus(), getMyGuid());

        KeyStorage keyStorage = getServiceManager().getInstance(KeyStorage.class);
        StorageAuthorizer storageAuthorizer = new StorageAuthorizer(noAuthMessenger, keyStorage, getModel().getSocial(), peerNetwork, getEventBus());
        try {
            peer.addRegularAgent(storageAuthorizer);
        } catch (AgentExistsException e) {
            log.debug("StorageAuthorizer already registered as a peer agent, will use existing");
        }
        try {
            peer.addRegularAgent(new PlanNetworkAgent((IPlanNetworkMessageHandler) planNetworkMgr, msgReceiptExecutor));
        } catch (AgentExistsException e) {
            log.debug("Plan network agent already exists, will use existing");
        }
    }

    /**
     * The V3 agent handles messages through a handler over the current backup controller and runs
     * them on the message receipt executor.
     */
    private void initV3Backup(PeerLayer peer) {
        try {
            BackupClientV3MessageHandler handler = new BackupClientV3MessageHandler(getBackupController());
            peer.addRegularAgent(new BackupClientV3MessagingAgent(getModel().getSocial(), handler, msgReceiptExecutor));
        } catch (AgentExistsException e) {
            log.debug("V3 Backup agent already exists, will use existing");
        }
    }

    // **********************************************************
    // * Plan-Related Methods
    // **********************************************************

    @Override
    public boolean hasV2PlanPermission() {
        if (!getModel().isAuthorized()) {
            return false;
        }

        LicensedFeatureService licensedFeatureService = getServiceManager().getInstance(LicensedFeatureService.class);
        boolean hasEndpointMonitoringEntitlement = licensedFeatureService.isLicensed(LicensedFeature.ADVANCED_ENDPOINT_MONITORING);
        if (!hasEndpointMonitoringEntitlement) {
            return false;
        }

        ArchiveDataKeys keys = getRuntime().run(new ArchiveDataKeysGetApiCmd());
        SecurityKeyType securityKeyType = keys.getSecurityKeyType();

        if (Objects.equals(SecurityKeyType.AccountPassword, securityKeyType)) {
            return true;
        } else {
            log.debug("V2 Plans are not supported for securityKeyType={}", securityKeyType);
            return false;
        }
    }

    public ComputerGuid getMyDeviceGuid() {
        return ComputerGuid.of(getMyGuid());
    }
    // **********************************************************
    // * Messenger methods
    // **********************************************************

    public AuthorityMessenger getAuthorityMessenger() {
        return authorityMessenger;
    }

    @Override
    public DefaultMessenger getDefaultMessenger() {
        return noAuthMessenger;
    }

    @Override
    public PlanArchiveSpec getPlanArchiveSpec(PlanUid planUid) throws InvalidPlanArchiveSpecException {
        try {
            // NullPointerException is thrown by this method if Backup has not finished initializing
            getBackupController();
        } catch (NullPointerException e) {
            throw new InvalidPlanArchiveSpecException("Backup not initialized getting PlanArchiveSpec");
        }
        return getBackupController().getPlanArchiveSpec(planUid);
    }

    @Override
    public SecurityKeyType getSecurityKeyType(PlanUid planUid) throws InvalidPlanArchiveSpecException {
        ArchiveDataKeys keys = runtime.run(new ArchiveDataKeysGetCmd());
        if (!keys.dataKeyExists()) {
            throw new InvalidPlanArchiveSpecException("Missing data key getting SecurityKeyType");
        }
        return keys.getSecurityKeyType();
    }

    /**
     * The share plan time is the local wall clock, and offset() always reports 0.
     */
    public Date currentTime() {
        return new Date();
    }

    public long offset() {
        return 0;
    }
}
