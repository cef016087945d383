/*
 * Bridges the service's local UI clients (socket sessions and embedded HTTP/WebSocket sessions) to
 * the backup engine: typed request messages arrive through the UIServer receive dispatch and are
 * answered here, while model observers and an event-bus subscription push unprompted state changes
 * as broadcasts. Request handlers check the session with auth, log the request, then either answer
 * at once from the backup controller, the config or an API command run on the runtime, or hand a
 * request to a UIRequestToCPCThread that talks to the authority and replies later. The runtime
 * field is null when the public constructor is used and is only filled in by startUIRestServer, so
 * that method must run before any session arrives or any handler that runs a command is reached.
 * Results of remote or threaded queries (file versions, file contents, searches) come back through
 * the public send methods, which broadcast to all sessions rather than replying to the one that
 * asked.
 */
package com.ixlatra.service.ui;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.cpc.message.CPCRequestMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSsoAuthInitiateRequestMessage;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CpsProperty;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.backup.InvalidArchiveException;
import com.ixlatra.service.backup.SecurityKeyInfo;
import com.ixlatra.service.command.CliApiCmd;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.RemoveRestoreJobReason;
import com.ixlatra.service.model.ReplaceDeviceModel;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.CPCDeauthorizeBlockingRequestor;
import com.ixlatra.service.peer.ConfigUpdater;
import com.ixlatra.service.peer.UIRequestToCPCThread;
import com.ixlatra.service.ui.http.AuthTokenStore;
import com.ixlatra.service.ui.http.HttpSession;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.LegacyHttpSession;
import com.ixlatra.service.ui.message.ActionCompletedMessage;
import com.ixlatra.service.ui.message.AlertCountMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.AlertRemoveMessage;
import com.ixlatra.service.ui.message.AlertRequestMessage;
import com.ixlatra.service.ui.message.AppStateMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.AttachArchiveResponseMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ChangeArchivePasswordRequestMessage;
import com.ixlatra.service.ui.message.ChangeArchiveQuestionRequestMessage;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.CommandResponseMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.CreateArchivePasswordRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.ExitingMessage;
import com.ixlatra.service.ui.message.GetAllVersionsMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetHistoryLogMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRootPathsMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.GetScanStatsMessage;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.ITrayMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.MigrationChooseUserProfileMessage;
import com.ixlatra.service.ui.message.MigrationImportStartedMessage;
import com.ixlatra.service.ui.message.MigrationImportStoppedMessage;
import com.ixlatra.service.ui.message.MigrationRestoreStoppedMessage;
import com.ixlatra.service.ui.message.MoveJobRequestMessage;
import com.ixlatra.service.ui.message.NetworkInterfacesRequestMessage;
import com.ixlatra.service.ui.message.NetworkInterfacesResponseMessage;
import com.ixlatra.service.ui.message.PauseBackupAllowedRequestMessage;
import com.ixlatra.service.ui.message.PauseBackupAllowedResponseMessage;
import com.ixlatra.service.ui.message.PauseBackupRequestMessage;
import com.ixlatra.service.ui.message.PauseBackupResponseMessage;
import com.ixlatra.service.ui.message.ReplaceDeviceChangedMessage;
import com.ixlatra.service.ui.message.ReplaceDeviceRequestMessage;
import com.ixlatra.service.ui.message.ReplaceDeviceResponseMessage;
import com.ixlatra.service.ui.message.ResetArchivePasswordRequestMessage;
import com.ixlatra.service.ui.message.RestoreCheckRequestMessage;
import com.ixlatra.service.ui.message.RestoreCheckResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsRequestMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestorePrivateKeyRequest;
import com.ixlatra.service.ui.message.RestorePrivateKeyResponse;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.ResumeBackupRequestMessage;
import com.ixlatra.service.ui.message.ResumeBackupResponseMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeRequestMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.ixlatra.service.ui.message.SimpleRequestMessage;
import com.ixlatra.service.ui.message.SimpleResponseMessage;
import com.ixlatra.service.ui.message.SsoAuthFinalizeMessage;
import com.ixlatra.service.ui.message.SsoAuthInitiateRequestMessage;
import com.ixlatra.service.ui.message.SsoAuthInitiateResponseMessage;
import com.ixlatra.service.ui.message.StatsMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.StatusTrayMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.TrayPopupMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UseDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.ixlatra.service.ui.ws.WebSocketEndPoint;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyEncryptor;
import com.renrilin.archive.key.IArchiveKeyFactory;
import com.renrilin.archive.key.IArchiveKeySerializer;
import com.renrilin.archive.key.IArchiveKeyValidator;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.IBackupServer;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.identity.BackupSetType;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileContentsThread;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.IBackupArchiveProperties;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.target.BackupServerPropertiesFactory;
import com.renrilin.backup.manifest.target.ITargetArchiveProperties;
import com.renrilin.backup.path.IScanStats;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.bandwidth.BandwidthDatarateServiceManager;
import com.renrilin.core.CommandException;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.hash.IDigestValue;
import com.renrilin.io.CopyJob;
import com.renrilin.io.FileSystemData;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.WriteAccessTest;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.AbstractGuid;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessagingSettingProvider;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.ui.IServerReceiver;
import com.renrilin.messaging.ui.UIServer;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.file.MacRootRemotePath;
import com.renrilin.os.file.RemotePath;
import com.renrilin.os.mac.util.VolumeEnumerator;
import com.renrilin.security.ILoginMonitor;
import com.renrilin.security.LoginAttemptMonitor;
import com.renrilin.service.IApiClientRuntime;
import com.renrilin.service.app.SearchFileVersionsService;
import com.renrilin.service.backup.pause.PauseBackupResult;
import com.renrilin.service.backup.pause.cmd.GetPauseBackupTypesAllowedCmd;
import com.renrilin.service.backup.pause.cmd.PauseAllBackupsCmd;
import com.renrilin.service.backup.pause.cmd.PauseBackupSetAllowedCmd;
import com.renrilin.service.backup.pause.cmd.PauseBackupSetCmd;
import com.renrilin.service.backup.pause.cmd.PauseDestinationCmd;
import com.renrilin.service.backup.pause.cmd.PausePlanAllowedCmd;
import com.renrilin.service.backup.pause.cmd.PausePlanCmd;
import com.renrilin.service.backup.pause.cmd.ResumeAllBackupsCmd;
import com.renrilin.service.backup.pause.cmd.ResumeBackupSetCmd;
import com.renrilin.service.backup.pause.cmd.ResumeBackupSetDestinationPairCmd;
import com.renrilin.service.backup.pause.cmd.ResumeDestinationCmd;
import com.renrilin.service.backup.pause.cmd.ResumePlanCmd;
import com.renrilin.service.config.ServiceConfigService;
import com.renrilin.service.datakey.ArchiveDataKeys;
import com.renrilin.service.datakey.ArchiveDataKeysGetApiCmd;
import com.renrilin.service.io.FileSystemChildrenGetApiCmd;
import com.renrilin.service.io.FileSystemRootsGetApiCmd;
import com.renrilin.service.license.UpdateLicenseMessageBuildCmd;
import com.renrilin.service.offlinepasswordhash.OfflinePasswordHashRepository;
import com.renrilin.service.ui.LoginIsAutomaticApiCmd;
import com.renrilin.service.ui.http.JettyImpl;
import com.renrilin.service.ui.http.JettyServer;
import com.renrilin.service.uiinfo.GetUIConnectionTokenApiCmd;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts at once as the UI message server (by extending UIServer), the receiver of each typed
 * request (IServerReceiver) and an observer of several service models (IModelObserver); one
 * instance is shared by all UI sessions and by the service code that calls its send methods.
 */
@SuppressWarnings("nls")
public class UIController extends UIServer implements IServerReceiver, IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(UIController.class, "UI:: ");

    /**
     * One minute expressed in milliseconds (1 * 60 * 1000 = 60000); the create-folder-archive and
     * attach handlers block on app.saveConfig for up to this long waiting for the config update
     * result before giving up.
     */
    private static final long USER_WAIT_TIME = 1 * 60 * 1000; // 1-minute

    /**
     * Keys for the login monitor: attempts are counted per key (and, where given, per user id), so
     * the reset, change-question and change-password handlers all share CHANGE_ARCHIVE_PASSWORD
     * and their failures add up together, while offline desktop logins are counted separately
     * under LOCAL_LOGIN.
     */
    private static final String LOGIN_MONITOR_CHANGE_ARCHIVE_PASSWORD = "CHANGE_ARCHIVE_PASSWORD";
    private static final String LOGIN_MONITOR_LOCAL_AUTH = "LOCAL_LOGIN";
    public static final String LOGIN_MONITOR_USE_ARCHIVE_PASSWORD = "USE_ARCHIVE_PASSWORD";

    /**
     * Minimum gap between history log requests for the request to be logged at info level; clients
     * that poll the history more often than every 15 seconds produce no log lines unless trace
     * logging is on.
     */
    public static final Duration LAST_HISTORY_LOG_DURATION = Duration.ofSeconds(15);
    private final CPService app;
    /**
     * Not final because the public constructor passes null and startUIRestServer assigns the
     * application runtime later; any handler or session callback that runs a command before that
     * point would dereference null.
     */
    private IApiClientRuntime runtime;
    private final JettyServer jetty;
    private final HttpTokenAuthorizer httpTokenAuthorizer;
    private final FileUtilityService fileUtilityService;
    private final UIRequestToCPCThread.UIRequestToCPCThreadCreator uiRequestToCPCThreadCreator;
    private final FileSystemData fileSystemData;
    private final ICode42CryptoFallback cryptoFallback;
    private final ILoginMonitor loginMonitor;

    /**
     * Started at construction and restarted by every history log request, so it always measures
     * the time since the previous such request (or since construction for the first one).
     */
    private final Stopwatch lastHistoryLogRequestStopwatch = Stopwatch.createStarted();

    /**
     * Field-injected collaborators stay null until the injector has processed this object; the
     * login, status and history-log handlers rely on them being set by then.
     */
    @Inject
    private IMessagingSettingProvider messagingSettingProvider;

    @Inject
    private OfflinePasswordHashRepository offlinePasswordHashRepository;

    @Inject
    private AgentPaths agentPaths;

    /**
     * Production constructor: builds the default Jetty server, token authorizer, file helpers and
     * CPC thread creator, and leaves the runtime null until startUIRestServer fetches it from the
     * application.
     */
    public UIController(final CPService app, final ILoginMonitor loginMonitor, final ICode42CryptoFallback cryptoFallback) {
        this(app, loginMonitor, new JettyServer(app, new JettyImpl()), new HttpTokenAuthorizer(app), null,
                new FileUtilityService(), new UIRequestToCPCThread.UIRequestToCPCThreadCreator(), new FileSystemData(), cryptoFallback);
    }

    //region INITIATION METHODS
    /* For unit tests, so we can inject mocks */
    UIController(final CPService app, final ILoginMonitor loginMonitor, final JettyServer jetty, final HttpTokenAuthorizer httpTokenAuthorizer,
            final IApiClientRuntime runtime, final FileUtilityService fileUtilityService,
            final UIRequestToCPCThread.UIRequestToCPCThreadCreator uiRequestToCPCThreadCreator,
            final FileSystemData fileSystemData,
            final ICode42CryptoFallback cryptoFallback) {
        // Observers are registered before the remaining collaborators are stored, and event-bus
        // registration comes last, so handleServiceConfigSaveEvent only starts receiving
        // config-save events once the object is fully initialised.
        this.loginMonitor = loginMonitor;
        this.app = app;
        this.cryptoFallback = cryptoFallback;
        addObservers();
        this.httpTokenAuthorizer = httpTokenAuthorizer;
        this.jetty = jetty;
        this.runtime = runtime;
        this.fileUtilityService = fileUtilityService;
        this.uiRequestToCPCThreadCreator = uiRequestToCPCThreadCreator;
        this.fileSystemData = fileSystemData;
        this.app.getEventBus().register(this);
    }

    /**
     * Registers this controller on the service model and on four of its sub-models; modelChanged
     * later tells them apart by runtime type to decide what to broadcast.
     */
    public void addObservers() {
        app.getModel().addObserver(this);
        app.getModel().getAlerts().addObserver(this);
        app.getModel().getSocial().addObserver(this);
        app.getModel().getRestoreQueue().addObserver(this);
        app.getModel().getReplaceDeviceModel().addObserver(this);
    }
    //endregion

    //region INFRASTRUCTURE
    private static void logUserActionRequest(final IMessage msg) {
        // Every user action request is logged at info level with the message's own string form,
        // giving a paired request/response trail with logUserActionResponse.
        log.info("UserActionRequest: {}", msg);
    }

    public static void logUserActionResponse(final IMessage msg) {
        // Convenience overload with an empty prefix; the key-management handlers use the prefixed
        // form with "KEYS:: " so their responses can be grepped together.
        logUserActionResponse("", msg);
    }

    public static void logUserActionResponse(final String prefix, final IMessage msg) {
        log.info("UserActionResponse: {}{}", prefix, msg);
    }

    /*
     * Start the embedded rest server
     */
    void startUIRestServer() {
        // Only the first start wires things up: it takes the runtime from the application, gives
        // WebSocketEndPoint this controller and the runtime, and starts the token authorizer with
        // the current auto-login setting; later calls skip this and only start Jetty again.
        if (!httpTokenAuthorizer.isStarted()) {
            runtime = app.getRuntime();
            // The WebSocketEndPoint engine needs dependencies setup
            WebSocketEndPoint.setDependencies(this, runtime);
            final boolean autoLogin = runtime.run(new LoginIsAutomaticApiCmd());
            httpTokenAuthorizer.start(autoLogin);
        }

        try {
            // Jetty start failures are rethrown wrapped in a DebugRuntimeException carrying the
            // original message and cause, so the caller sees a failed start instead of a silently
            // dead HTTP server.
            jetty.start();
        } catch (final RuntimeException e) {
            throw new DebugRuntimeException("Jetty error starting HTTP server, {}", e.getMessage(), e);
        }
    }

    /*
     * Stop the embedded rest server
     */
    Future<Boolean> stopUIRestServerAsync(final boolean broadcastShutdown) {
        // Each call builds a fresh single-thread executor on a daemon thread named
        // StopUIRestServer-N, so the stop cannot keep the JVM alive; the returned future yields
        // true once stopUIRestServer has finished, and anything it throws surfaces from
        // Future.get.
        final ThreadFactory factory = new ThreadFactoryBuilder().setNameFormat("StopUIRestServer-%d").setDaemon(true).build();
        return Executors.newSingleThreadExecutor(factory).submit(() -> {
            stopUIRestServer(broadcastShutdown);
            return true;
        });
    }

    /*
     * Stop the embedded rest server
     */
    void stopUIRestServer(final boolean broadcastShutdown) {
        // The shutdown notice is only broadcast when at least one session exists; the 250 ms pause
        // gives clients time to receive it before Jetty closes the connections, and an interrupt
        // simply ends the pause early.
        if (broadcastShutdown && isSession()) {
            sendBroadcast(new ShutdownMessage());
            try {
                Thread.sleep(250);
            } catch (final InterruptedException e) {
                // ok
            }
        }
        try {
            // Failures while stopping Jetty are logged and swallowed, so a shutdown path never
            // aborts here.
            jetty.stop();
        } catch (final RuntimeException e) {
            // Jetty exception, but we might be shutting down anyway. Not rethrowing, assuming this isn't a problem.
            log.warn("Problem while stopping Jetty. Assume stopped.", e);
        }
    }

    @Override
    protected void inboundSessionCreated(final ISession session) {
        // After the base class registers the session, a UI-connected event is raised with the
        // session's message type key; this runs a command on the runtime, so sessions must not
        // arrive before startUIRestServer has set it.
        super.inboundSessionCreated(session);
        log.debug("UISession Created - " + session.getSessionId());
        runtime.run(new SendUIConnectedEventCmd(session.getMessageTypeKey()));
    }

    @Override
    protected void sessionEnded(final ISession session) {
        // Computes how long the session lasted from its start time and logs it at info level
        // together with the session id.
        super.sessionEnded(session);
        final long dur = Time.getNowInMillis() - session.getStartedTime();
        log.info("UISession Ended after " + Time.getElapsedTimeString(dur) + " - " + session.getSessionId());
    }

    // TODO: do we need to be able to disable this explicitly from Jetty?
    public void connectHttp(final HttpSession session) {
        // HTTP sessions go through the same inboundSessionCreated path as socket sessions, so they
        // too trigger the UI-connected event.
        inboundSessionCreated(session);
        log.debug("HTTP: " + session.getClass().getSimpleName() + " Created; session={}", session);
    }

    // TODO: do we need to be able to disable this explicitly from Jetty?
    public void disconnectHttp(final HttpSession session) {
        // Calls the base sessionEnded directly rather than this class's override, so HTTP
        // disconnects are logged once here at debug level with the long elapsed-time format
        // instead of at info level.
        super.sessionEnded(session);
        final long dur = Time.getNowInMillis() - session.getStartedTime();
        log.debug("HTTP: " + session.getClass().getSimpleName() + " Ended after " + Time.getLoggingElapsedTimeLongString(dur) + " - "
                + session.getSessionId());
    }

    /**
     * HTTP sessions are already authorised by the HTTP token layer and pass straight through; any
     * other session must have an app code, which only the status query handler sets, otherwise it
     * is closed. auth neither throws nor returns a result, so callers carry on after a close.
     */
    private void auth(final ISession session) {
        if (session instanceof HttpSession) {
            // Authorized by intra api
            return;
        }
        if (session.getAppCode() == null) {
            session.close("Missing session AppCode");
        }
    }
    //endregion

    //region COOL BUSINESS METHODS

    private BackupController getBackupController() {
        // The application exposes the backup component through a wider type; handlers here need
        // BackupController-specific queries, hence the cast.
        return (BackupController) app.getBackup();
    }

    //region BROADCAST BACKUP
    public void sendBackupStarted(final IBackupEntity backupSession) {
        // Backup lifecycle notices carry the source id, target id and whether this side is the
        // backup client, so a client can tell which direction of which pair changed state.
        sendBroadcast(new BackupStartedMessage(backupSession.getSourceId(), backupSession.getTargetId(), backupSession.isBackupClient()));
    }

    public void sendBackupStopped(final IBackupEntity backupSession) {
        sendBroadcast(new BackupStoppedMessage(backupSession.getSourceId(), backupSession.getTargetId(), backupSession.isBackupClient()));
    }

    public void sendBackupCompleted(final IBackupEntity backupSession) {
        sendBroadcast(new BackupCompletedMessage(backupSession.getSourceId(), backupSession.getTargetId(), backupSession.isBackupClient()));
    }
    //endregion

    //region BROADCAST RESTORE
    public void sendRestoreStarted(final IBackupEntity backupSession) {
        // Restore lifecycle notices mirror the backup ones; the stopped notice also carries the
        // final stats and the restore job itself.
        sendBroadcast(new RestoreStartedMessage(backupSession.getSourceId(), backupSession.getTargetId(), backupSession.isBackupClient()));
    }

    public void sendRestoreStats(final RestoreStats restoreStats) {
        sendBroadcast(new RestoreStatsMessage(restoreStats));
    }

    public void sendRestoreStopped(final IBackupEntity backupSession, final RestoreStats restoreStats, final RestoreJob job) {
        sendBroadcast(new RestoreStoppedMessage(backupSession.getSourceId(), backupSession.getTargetId(), restoreStats, job));
    }
    //endregion

    //region BROADCAST COMPUTER
    public void sendComputerConnected(final long uid, final boolean backlisted) {
        // Pushes a computer's uid and its blocked-list flag when a peer connection comes up.
        sendBroadcast(new ComputerConnectedMessage(uid, backlisted));
    }

    public void sendComputerDisconnected(final long uid, final IComputer.DisconnectedCode disconnectedCode, final long nextRetryTime) {
        // The disconnect notice includes the reason code and the next retry time so the UI can
        // show when the service will try again.
        sendBroadcast(new ComputerDisconnectedMessage(uid, disconnectedCode, nextRetryTime));
    }
    //endregion

    //region BROADCAST SCANNING
    public void sendScanStarted(final Long backupSetId) {
        // Scan notices are skipped entirely when no session exists, which also avoids the stats
        // lookup; the Optional stats are passed on even when empty.
        if (isSession()) {
            final Optional<IScanStats> scanStats = app.getBackupController().getScanStats(backupSetId);
            sendBroadcast(new ScanStartedMessage(scanStats));
        }
    }

    public void sendScanStopped(final Long backupSetId) {
        if (isSession()) {
            final Optional<IScanStats> scanStats = app.getBackupController().getScanStats(backupSetId);
            sendBroadcast(new ScanStoppedMessage(scanStats));
        }
    }
    //endregion

    //region BROADCAST COUNT & STATS
    public void sendBackupStatsSummary() {
        // Pushes the summary to all sessions and then the tray stats, which only go out when a
        // tray-style session is connected.
        if (isSession()) {
            final BackupStatsSummary bss = app.getBackupController().getBackupStatsSummary();
            sendBroadcast(new BackupStatsSummaryMessage(bss));
            sendStatsToTray(); // remove when we complete tray migration
        }
    }

    // TODO: maybe make generic sendBroadcastCompleted method with does ActionCompleted and Stopped as well?
    private void sendActionCompleted(final Class<? extends IMessage> actionType) {
        // Broadcasts the request class so clients know a multi-message answer (such as the several
        // messages produced for GetComputers) is complete.
        sendBroadcast(new ActionCompletedMessage(actionType));
    }

    public void sendSsoAuthFinalize(final String authToken, final String username, final String firstName, final String lastName) {
        // Without a session there is nobody to finish single sign-on, so the finalize notice is
        // dropped.
        if (!isSession()) {
            return;
        }
        sendBroadcast(new SsoAuthFinalizeMessage(authToken, username, firstName, lastName));
    }

    //region MIGRATION
    public void sendMigrationRestoreStopped(final Enum<?> error) {
        // Each migration notice is sent with or without an error; a null error yields a plain
        // success-shaped notice.
        final MigrationRestoreStoppedMessage msg = new MigrationRestoreStoppedMessage();
        if (error != null) {
            msg.addError(error);
        }
        sendBroadcast(msg);
    }

    public void sendMigrationImportStarted(final Enum<?> error) {
        final MigrationImportStartedMessage msg = new MigrationImportStartedMessage();
        if (error != null) {
            msg.addError(error);
        }
        sendBroadcast(msg);
    }

    public void sendMigrationImportStopped(final Enum<?> error) {
        final MigrationImportStoppedMessage msg = new MigrationImportStoppedMessage();
        if (error != null) {
            msg.addError(error);
        }
        sendBroadcast(msg);
    }

    public void sendMigrationChooseUserProfileMessage(final Enum<?> error, final List<String> userNameList) {
        MigrationChooseUserProfileMessage msg;
        // A non-empty user list wins and any error passed alongside it is dropped; with an empty
        // or null list the error is required, otherwise a CommandException is thrown. For example
        // (null, ["a"]) sends the list, (ERR, []) sends an error-only message, (null, []) throws.
        if (LangUtils.hasElements(userNameList)) {
            msg = new MigrationChooseUserProfileMessage(userNameList);
        } else if (error == null) {
            throw new CommandException("Cannot send message without either an error, or a populated list of usernames.");
        } else {
            msg = new MigrationChooseUserProfileMessage();
            msg.addError(error);
        }

        sendBroadcast(msg);
    }
    //endregion

    @Subscribe
    public void handleServiceConfigSaveEvent(final ServiceConfigService.ServiceConfigSaveEvent event) {
        // A saved service config is pushed as an unprompted config response (null request, skipped
        // when no session exists) followed by a refreshed tray app state.
        sendConfigResponse(null);
        sendAppStateToTray();
    }

    @Override
    public void receiveMessage(final IMessage message) {
        // Fallback for message types without a dedicated overload; such messages get no reply,
        // only a warning.
        log.warn("ServerMessageReceiver: unhandled message=" + message);
    }

    //endregion

    //region COOL FILE SYSTEM METHODS
    @Override
    public void receiveMessage(final GetRootPathsMessage message) {
        // The path decoration below only runs when the requested backup set exists in config; for
        // an unknown set the roots are returned undecorated and the path selection rules are not
        // even checked.
        auth(ISession.from(message));
        logUserActionRequest(message);
        final Map<String, RemotePath> rootPaths = runtime.run(new FileSystemRootsGetApiCmd(message.getBackupSetId()));

        final List<RemotePath> paths = new ArrayList<>(rootPaths.values());

        final BackupSetConfig set = app.getConfig().serviceBackup.backup.backupSets.get(message.getBackupSetId());
        if (set != null) {
            final PatternList hiddenPatterns = app.getConfig().serviceBackup.hiddenFiles.getValue();

            final PathSelectionRules rules = message.getRules();
            log.debug("GetRootPathsMessage pathSelectionRules={}", rules);
            // A missing rule set aborts the handler with an exception before any response is sent.
            if (rules == null) {
                throw new RuntimeException("GetRootPathsMessage must specify path selection rules.");
            }
            // Each root is marked hidden by the configured hidden-file patterns, then given its
            // selection code and host, system and user exclusion flags from the request's rules,
            // so the client can render check states without further round trips.
            for (final RemotePath path : paths) {
                final boolean hidden = hiddenPatterns.match(path.getComparePath());
                path.setHidden(hidden);

                final PathSelectionRules.SelectedCode selectedCode = rules.getSelectedCode(path);
                path.setSelectionCode(selectedCode);

                final boolean excludedForHost = rules.isExcludedForHost(path);
                path.setExcludedForHost(excludedForHost);

                final boolean excludedForSystem = rules.isExcludedForSystem(path);
                path.setExcludedForSystem(excludedForSystem);

                final boolean excludedForUser = rules.isExcludedForUser(path);
                path.setExcludedForUser(excludedForUser);
            }
        }

        final GetRootPathsResponseMessage response = new GetRootPathsResponseMessage(paths);
        logUserActionResponse(response);
        sendResponse(message, response);
    }

    @Override
    public void receiveMessage(final GetChildrenPathsMessage msg) {
        auth(ISession.from(msg));
        // Trace entry log, then the info-level user action log.
        logEntering(msg);
        logUserActionRequest(msg);

        final Stopwatch sw = Stopwatch.createStarted();

        // Only enforced when assertions are enabled; otherwise a null parent is passed straight to
        // the command.
        assert msg.getParentPath() != null;
        final Map<String, RemotePath> childrenPaths = runtime.run(new FileSystemChildrenGetApiCmd(msg.getParentPath(), msg.getBackupSetId()));
        final Collection<RemotePath> paths = childrenPaths.values();

        final PatternList hiddenPatterns = app.getConfig().serviceBackup.hiddenFiles.getValue();

        final PathSelectionRules rules = msg.getRules();
        log.debug("GetChildrenPathsMessage pathSelectionRules={}", rules);
        // Unlike the root listing, children always require rules, whether or not the backup set
        // exists.
        if (rules == null) {
            throw new RuntimeException("GetChildrenPathsMessage must specify path selection rules.");
        }
        if (log.isDebugEnabled()) {
            log.debug("GetChildrenPaths - STARTED after {}", sw.elapsed());
        }

        // Paging over the child collection: the first startIndex entries are skipped, then up to
        // batchSize are decorated and returned. For example startIndex 100 and batchSize 50 over
        // 230 children returns entries 100 to 149 with a total of 230; pages only line up between
        // calls if the returned map iterates in the same order each time.
        int skip = msg.getStartIndex();
        int size = msg.getBatchSize();

        // The batch size doubles as the list's initial capacity, so zero yields an empty batch
        // (the loop breaks at once) while a negative size makes the ArrayList constructor throw.
        final List<RemotePath> batch = new ArrayList<>(msg.getBatchSize());
        for (final RemotePath path : paths) {
            if (size <= 0) {
                break;
            }
            if (skip > 0) {
                skip--;
                continue;
            }
            // Hidden patterns are checked first; on Windows a path that no pattern matches is also
            // treated as hidden if the file system's hidden attribute is set, while other systems
            // rely on the patterns alone.
            boolean hidden = hiddenPatterns.match(path.getComparePath());
            if (!hidden && SystemProperties.isOs(Os.Windows)) {
                final File file = fileUtilityService.newFile(path.getComparePath());
                hidden = file.isHidden();
            }
            path.setHidden(hidden);

            // The selection code is worked out on a PathV3 built from the path and shared file
            // system data, whereas the exclusion flags below are tested on the RemotePath itself.
            final PathV3 localPath = createPathV3(path, fileSystemData);

            final PathSelectionRules.SelectedCode selectedCode = rules.getSelectedCode(localPath);
            path.setSelectionCode(selectedCode);

            final boolean excludedForHost = rules.isExcludedForHost(path);
            path.setExcludedForHost(excludedForHost);

            final boolean excludedForSystem = rules.isExcludedForSystem(path);
            path.setExcludedForSystem(excludedForSystem);

            final boolean excludedForUser = rules.isExcludedForUser(path);
            path.setExcludedForUser(excludedForUser);

            batch.add(path);
            size--;
        }

        // The response carries the full child count alongside the page, which the client needs to
        // request the next startIndex.
        final GetChildrenPathsResultMessage response = new GetChildrenPathsResultMessage(msg.getParentPath(), batch, paths.size());
        logUserActionResponse(response);
        sendResponse(msg, response);

        if (log.isDebugEnabled()) {
            log.debug("GetChildrenPaths - DONE in {}", sw.elapsed());
        }
    }

    private static PathV3 createPathV3(final Path path, final FileSystemData fileSystemData) {
        // Builds the PathV3 from the path's safe path, plan uid, directory flag and current
        // selection flag.
        return new PathV3(path.getSafePath(), path.getPlanUid(), fileSystemData, path.isDirectory(), path.isSelected());
    }
    //endregion

    //region COOL RESTORE METHODS

    @Override
    public void receiveMessage(final GetChildrenFileVersionsMessage message) {
        // Queries are routed by target: when the target id is this computer's guid the local
        // backup server for the backup id answers synchronously and the result is broadcast here;
        // otherwise the backup client for that target is asked and its answer is not sent by this
        // method.
        auth(ISession.from(message));
        logEntering(message);
        logUserActionRequest(message);
        final BackupController bc = getBackupController();
        final BackupQueryData backupQueryData = message.getBackupQueryData();
        try {
            if (backupQueryData.getTargetId() == app.getMyGuid()) {
                final IBackupServer source = bc.getBackupServer(backupQueryData.getBackupId());
                if (source != null) {
                    // The batch object carries the cursor (last file id) and size into the query
                    // and reports afterwards whether the listing is complete.
                    final FileVersionSetBatch batch = new FileVersionSetBatch(backupQueryData.getBatchLastFileId(), backupQueryData.getBatchSize());
                    final SecureFileVersionSet set = source.getChildrenFileVersions(backupQueryData, batch);
                    sendChildrenFileVersions(backupQueryData, set, batch.isDone(), null);
                } else {
                    backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                    log.error("No source! - " + backupQueryData);
                }
            } else {
                final IBackupClient target = bc.getBackupClient(backupQueryData.getTargetId());
                if (target != null) {
                    target.getChildrenFileVersions(backupQueryData);
                } else {
                    backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                    log.error("No target! - " + backupQueryData);
                }
            }
        } catch (final IOException e) {
            backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
            log.warn("IOException getting child file versions - backupQueryData=" + backupQueryData, e);
            // we will send an error response below
        }
        // A missing source or target, or an IOException, leaves an error code on the query data;
        // exactly one empty, done result is then broadcast so the client stops waiting.
        if (backupQueryData.hasError()) {
            sendChildrenFileVersions(backupQueryData, new SecureFileVersionSet(), true, null);
        }
    }

    public void sendChildrenFileVersions(final BackupQueryData backupQueryData, final SecureFileVersionSet fileVersionSet, final boolean done,
            final FileId batchFileId) {
        log.trace("UIController", "sendChildrenFileVersions", fileVersionSet);
        // When the listing is not done and no cursor was given, the last returned version's file
        // id becomes the cursor for the next batch. For example versions with ids a, b, c and
        // done=false give next cursor c; an empty list leaves the cursor null, and done=true
        // passes the given cursor unchanged.
        FileId nextBatchFileId = batchFileId;
        if (!done && nextBatchFileId == null) {
            final List<SecureFileVersion> fileVersions = fileVersionSet.getFileVersions();
            if (!fileVersions.isEmpty()) {
                nextBatchFileId = fileVersions.get(fileVersions.size() - 1).getFileId();
            }
        }
        sendBroadcast(new GetChildrenFileVersionsResultMessage(backupQueryData, fileVersionSet, nextBatchFileId));
    }

    @Override
    public void receiveMessage(final SearchFileVersionsMessage message) {
        auth(ISession.from(message));
        logEntering(message);
        logUserActionRequest(message);
        final BackupQueryData backupQueryData = message.getBackupQueryData();
        final String searchRegex = message.getSearchRegex();
        // The search covers file names only unless the client asked for the full path.
        final boolean fileNameOnly = !message.isSearchFullPath();

        final byte[] key = message.getPrivateKey();
        assert key != null : SearchFileVersionsMessage.class.getSimpleName() + " should always pass a key.";

        // The raw key bytes from the request are turned into a V1 archive key without metadata so
        // the search service can decrypt file names.
        final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
        final IArchiveKeyFactory keyFactory = factory.createArchiveKeyFactory();
        final IArchiveKey dataKey = keyFactory.createWithoutMetadata(key);

        // The search service comes from the dependency injection bridge; if it cannot be found the
        // query is marked SEVERE instead of throwing.
        final SearchFileVersionsService searchService = DependencyInjectionBridge.getDependency(SearchFileVersionsService.class);
        if (searchService == null) {
            log.warn("Could not find search service");
            backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
        } else {
            searchService.asyncSearchFileVersions(backupQueryData, searchRegex, fileNameOnly, dataKey);
        }
        // returned asynchronously - sendSearchFileVersions
        final SearchFileVersionsResultMessage response = new SearchFileVersionsResultMessage(backupQueryData, new FileVersionSet(),
                backupQueryData.hasError());
        sendResponse(message, response);
        if (backupQueryData.hasError()) {
            sendBroadcast(response);
        }
    }

    public void sendSearchFileVersions(final SearchFileVersionsResultMessage msg) {
        // Results from the asynchronous search are broadcast to every session rather than sent as
        // a reply.
        log.trace("UIController", "sendSearchFileVersions", msg);
        sendBroadcast(msg);
    }

    @Override
    public void receiveMessage(final GetAllVersionsMessage message) {
        auth(ISession.from(message));
        logEntering(message);
        logUserActionRequest(message);
        final BackupController bc = getBackupController();
        final BackupQueryData backupQueryData = message.getBackupQueryData();
        try {
            if (backupQueryData.getTargetId() == app.getMyGuid()) {
                final IBackupServer source = bc.getBackupServer(backupQueryData.getBackupId());
                if (source != null) {
                    final VersionSet set = source.getAllVersions(backupQueryData);
                    sendAllVersions(backupQueryData, set);
                } else {
                    // TODO: need to get this error to UI some how, only called locally
                    backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                    log.error("No source! - " + backupQueryData);
                }
            } else {
                final IBackupClient target = bc.getBackupClient(backupQueryData.getTargetId());
                if (target != null) {
                    target.getAllVersions(backupQueryData);
                } else {
                    backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                    log.error("No target! - " + backupQueryData);
                }
            }
        } catch (final IOException e) {
            backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
            log.warn("IOException getting all versions - backupQueryData=" + backupQueryData, e);
            // we will send an error response below
        }
        // Any error (missing source or target, IOException) produces an empty version set
        // broadcast with the error-bearing query data.
        if (backupQueryData.hasError()) {
            sendAllVersions(backupQueryData, new VersionSet());
        }
    }

    public void sendAllVersions(final BackupQueryData backupQueryData, final VersionSet versionSet) {
        log.trace("UIController", "sendAllVersions", versionSet);
        sendBroadcast(new GetAllVersionsResultMessage(backupQueryData, versionSet));
    }

    @Override
    public void receiveMessage(final GetFileContentsMessage message) {
        auth(ISession.from(message));
        logEntering(message);
        logUserActionRequest(message);
        final BackupController bc = getBackupController();
        final BackupQueryData backupQueryData = message.getBackupQueryData();
        try {
            if (backupQueryData.getTargetId() == app.getMyGuid()) {
                final IBackupServer source = bc.getBackupServer(backupQueryData.getBackupId());
                if (source != null) {
                    getLocalFileContents(backupQueryData, source);
                } else {
                    backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                    log.error("No source! - " + backupQueryData);
                }
            } else {
                final IBackupClient target = bc.getBackupClient(backupQueryData.getTargetId());
                if (target != null) {
                    target.getFileContents(backupQueryData);
                } else {
                    backupQueryData.setErrorCode(BackupQueryErrorCode.SEVERE);
                    log.error("No target! - " + backupQueryData);
                }
            }
        } catch (final MessageException e) {
            backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
            log.warn("MessageException getting file contents - backupQueryData=" + backupQueryData, e);
            // we're done with this command
        }
        // The empty FileContents is keyed by the requested file id so the client can match the
        // failure to its request.
        if (backupQueryData.hasError()) {
            // Just send an empty "invalid" message since we don't know what went wrong
            sendFileContents(backupQueryData, new FileContents(backupQueryData.getFileId()));
        }
    }

    private void getLocalFileContents(final BackupQueryData backupQueryData, final IBackupServer source) {
        // A second request for a query already being processed is ignored; the running thread's
        // result is what gets broadcast.
        if (FileContentsThread.isProcessing(backupQueryData)) {
            return;
        }
        final UIController self = this;
        // The anonymous thread delegates the work to the local backup server, passing itself as
        // the progress target, and broadcasts the finished contents through the outer controller
        // captured as self.
        final FileContentsThread thread = new FileContentsThread(backupQueryData) {
            @Override
            public FileContents countFileContents() throws IOException {
                return source.getFileContents(backupQueryData, this);
            }

            @Override
            protected void sendResults(final FileContents contents) {
                self.sendFileContents(backupQueryData, contents);
            }
        };
        thread.start();
    }

    public void sendFileContents(final BackupQueryData backupQueryData, final FileContents contents) {
        log.trace("UIController", "sendFileContents", contents);
        sendBroadcast(new GetFileContentsResultMessage(backupQueryData, contents));
    }
    //endregion

    //region COOL STATUS METHODS
    @Override
    public void receiveMessage(final StatusQueryMessage message) {
        // Status queries do not go through auth: non-HTTP sessions must present the UI connection
        // token obtained from the runtime, and a mismatch closes the session without a reply; HTTP
        // sessions are exempt.
        logEntering(message);
        logUserActionRequest(message);
        final boolean auth = !(ISession.from(message) instanceof HttpSession);
        if (auth && !message.getAuthToken().equals(runtime.run(new GetUIConnectionTokenApiCmd()))) {
            log.info("Received status request message with invalid token.");
            message.getSession().close("Invalid token");
            return;
        }

        // Storing the app code here is what lets later requests from this session pass auth.
        ISession.from(message).setAppCode(message.getAppCode());

        // A session with app code "CPD" clears the new-alert flag and saves the model, so the
        // desktop alert indicator resets as soon as that client reports in.
        if ("CPD".equals(message.getAppCode())) {
            // Admin is notified of any alerts on login so we clear the desktop alert (mac-dock/win-envelope)
            app.getModel().getAlerts().clearNewAlert();
            app.getModel().save();
        }

        // The reply depends on the session's message type key: if it is the same as, or a
        // supertype of, the service or HTTP message types the full status is sent; if it is a
        // supertype of the tray message type a short tray status is sent; otherwise only a warning
        // is logged and no reply goes out.
        final Class<?> cl = ISession.from(message).getMessageTypeKey();
        if (cl != null) {
            if (cl.isAssignableFrom(IServiceMessage.class) || cl.isAssignableFrom(IHttpMessage.class)) {
                final ServiceConfig conf = app.getConfig();
                final User user = app.getMyUser();
                final AuthorityLocation authLocation = app.getConfig().servicePeer.authority.getValue();
                final boolean upgrading = app.isUpgrading();
                String password = null;
                final boolean autoLogin = runtime.run(new LoginIsAutomaticApiCmd());
                // The stored auto-login password hash is only included in the status when
                // automatic login is on; otherwise the password field stays null.
                if (autoLogin) {
                    password = conf.serviceUI.autoLoginPasswordHash.getValue();
                }
                final UpdateLicenseMessage licMsg = runtime.run(new UpdateLicenseMessageBuildCmd(false));
                final String locale = conf.serviceUI.getLocale();
                final String websiteHost = conf.servicePeer.centralConfig.websiteHost.getValue();
                final String defaultRestoreFolder = agentPaths.getDefaultRestoreFolder(message.getUserHome(), message.getDesktopFolder());

                final Os serviceOs = SystemProperties.getOs();
                final String macRootDriveName = RootPaths.getMacRootVolumeName();

                final Enum<?> reauthorizeError = app.getModel().getAppState().getReauthorizeError();

                final BandwidthDatarateServiceManager.ServiceType dtrServiceType = app.getBandwidthRateService()
                        .getActiveBandwidthRateServiceType();

                // The organisation type is fixed to ENTERPRISE; everything else comes from config,
                // the model, the license command and the host environment.
                final StatusResponseMessage response = new StatusResponseMessage(user, authLocation, OrgType.ENTERPRISE,
                        upgrading, password, licMsg,
                        locale, websiteHost, defaultRestoreFolder, serviceOs, macRootDriveName, reauthorizeError,
                        dtrServiceType);
                sendResponse(message, response);
                logUserActionResponse(response);
            } else if (cl.isAssignableFrom(ITrayMessage.class)) {
                // On Windows the tray's application name is prefixed with an extra path segment;
                // other systems get the bare name.
                final String appName = (SystemProperties.isOs(Os.Windows) ? "electron/" : "") + "LorbeTec";
                final StatusTrayMessage response = new StatusTrayMessage(app.getModel().isAuthorized(), app.isUpgrading(), appName);
                sendResponse(message, response);
            } else {
                log.warn("Unknown message type, " + cl.getName());
            }
        } else {
            log.warn("No message type set.");
        }
    }

    @Override
    public void receiveMessage(final RestoreCheckRequestMessage message) {
        auth(ISession.from(message));
        logEntering(message);
        logUserActionRequest(message);
        // The restore check is run with the restore id and file name held by a freshly built
        // response object, which is then sent with sendMessage.
        final RestoreCheckResponseMessage response = new RestoreCheckResponseMessage();

        getBackupController().checkRestore(response.getRestoreId(), response.getFileName());

        sendMessage(message, response);
        logUserActionResponse(response);
    }

    public Optional<Enum<?>> createRestoreJob(final RestoreJob job) {
        // Returns an error enum when the backup controller refuses the job, or empty when it was
        // accepted.
        return getBackupController().createRestoreJob(job);
    }

    @Override
    public void receiveMessage(final ControlRestoreMessage message) {
        auth(ISession.from(message));
        logEntering(message);
        logUserActionRequest(message);
        // Dispatches the restore action; REMOVE is tagged as a front-end API request. No reply is
        // sent for any action, and an unknown action only trips the assertion when assertions are
        // enabled.
        if (message.getAction().equals(ControlRestoreMessage.Action.REMOVE)) {
            app.getBackupController().removeRestore(message.getRestoreId(), RemoveRestoreJobReason.FRONTEND_API_REQUEST);
        } else if (message.getAction().equals(ControlRestoreMessage.Action.START)) {
            app.getBackupController().startRestore(message.getRestoreId());
        } else if (message.getAction().equals(ControlRestoreMessage.Action.STOP)) {
            app.getBackupController().stopRestore(message.getRestoreId());
        } else {
            assert false;
            // ignore, do nothing
        }
    }

    @Override
    public void receiveMessage(final GetComputersMessage message) {
        auth(ISession.from(message));
        logEntering(message);
        // Sends users, computers, target usages and resent backup messages for the request, then
        // broadcasts ActionCompleted with the request class to mark the end of that sequence.
        sendSocial(message);
        sendActionCompleted(message.getClass());
    }

    void sendSocial(final IMessage request) {
        // A null request is the unprompted push from modelChanged; it is skipped when no session
        // exists, while a real request is always answered.
        if (!isSession() && request == null) {
            return;
        }

        // Serialize the social data
        final SocialNetworkModel social = app.getModel().getSocial();

        final List<User> users = social.getUsers();
        // With no current user the user id sent is 0.
        final int userId = app.getMyUser() != null ? app.getMyUser().getUserId() : 0;
        final UsersMessage response = new UsersMessage(userId, users);
        sendMessage(request, response);

        final List<Computer> computers = social.getComputers();
        // Each computer is refreshed from the peer layer, and this computer's own entry gets its
        // data key checksum looked up from the backup controller when missing; both change the
        // computer objects held by the social model itself.
        for (final Computer c : computers) {
            // Computer config might have changed since we last updated in the social network model
            app.getPeer().updateComputer(c);
            // We need to fill in backup key checksums because the model isn't updated just for that
            final BackupController bc = app.getBackupController();
            if (c.isSelf() && c.getDataKeyChecksum() == null) {
                final IDigestValue md5 = bc.findPrivateKeyChecksum(c.getGuid());
                c.setDataKeyChecksum(md5);
            }
        }
        final ComputersMessage computersMessage = new ComputersMessage(computers, true);
        sendMessage(request, computersMessage);
        List<TargetComputerUsage> targetComputerUsages = social.getTargetComputerUsages();

        // V1 archive usages are always sent; other usages are only sent if one of their plans maps to a visible
        // or unknown backup set.
        targetComputerUsages = targetComputerUsages.stream()
                .filter(tcu -> {
                    if (tcu.getArchiveType() == ArchiveType.ARCHIVE_V1) {
                        return true;
                    }

                    // we only care about visible backup sets
                    return tcu.getPlans().stream().anyMatch(tcup -> {
                        // A plan whose backup set id is absent, or whose id is not in the backup
                        // config, counts as visible; only a known set with isVisible false counts
                        // against the usage. For example a usage with one hidden known set and one
                        // unknown set is still sent.
                        final Optional<BackupSetId> backupSetId = tcup.getBackupSetId();
                        if (backupSetId.isPresent()) {
                            final BackupSetConfig set = app.getConfig().serviceBackup.backup.backupSets.get(backupSetId.get().asPrimitive());
                            if (set == null) {
                                log.debug("Unknown backupSetId={}", backupSetId);
                                return true;
                            }
                            return set.isVisible();
                        }
                        return true;
                    });
                })
                .collect(Collectors.toList());

        final TargetComputerUsagesMessage usagesMessage = new TargetComputerUsagesMessage(targetComputerUsages);
        sendMessage(request, usagesMessage);

        // Finally lets the backup controller resend its current state messages to the requester
        // (or to everyone for a null request).
        getBackupController().resendMessages(request);
    }

    @Override
    public void receiveMessage(final GetHistoryLogMessage message) {
        // The stopwatch is read and restarted before anything else, so the gap always refers to
        // the previous request. For example with requests every 5 seconds only the first is
        // logged; after a 20-second gap the next one is logged again.
        final Duration elapsed = lastHistoryLogRequestStopwatch.elapsed();
        lastHistoryLogRequestStopwatch.reset().start();
        final boolean includeLogging = log.isTraceEnabled() || elapsed.compareTo(LAST_HISTORY_LOG_DURATION) > 0;

        auth(ISession.from(message));
        if (includeLogging) {
            logEntering(message);
            logUserActionRequest(message);
        }
        // The history file is located from the agent's log directory with the fixed name
        // history.log, resolved through HistoryLogger.
        final String pattern = agentPaths.getLogDirectory().resolve("history.log").toString();
        final File file = HistoryLogger.getFile(pattern);
        if (includeLogging) {
            // Is log file missing? Running headless or Fresh install or something went wrong
            log.info(String.format("Retrieve History; file=%1$s, exists=%2$b, length=%3$d, path=%4$s",
                    file.getName(), file.exists(), file.length(), file.getPath()));
        }
        byte[] historyBytes;
        // A missing history file is normal (for example a fresh install) and quietly yields an
        // empty byte array; other read errors are logged and also yield an empty array, so a
        // response is sent either way.
        try {
            historyBytes = fileUtilityService.readBytes(file.getAbsolutePath());
        } catch (final FileNotFoundException e) {
            historyBytes = new byte[0];
        } catch (final IOException e) {
            log.warn(e.toString(), e);
            historyBytes = new byte[0];
        }
        final GetHistoryLogResponseMessage response = new GetHistoryLogResponseMessage(historyBytes);
        sendResponse(message, response);
        if (includeLogging) {
            logUserActionResponse(response);
        }
    }

    @Override
    public void receiveMessage(final GetScanStatsMessage message) {
        auth(ISession.from(message));
        logEntering(message);

        // Scan stats are looked up for the requested backup set and sent even when the Optional is
        // empty.
        final Optional<IScanStats> scanStats = getBackupController().getScanStats(message.getBackupSetId());
        sendScanStats(message, scanStats);
    }

    private void sendScanStats(final IMessage message, final Optional<IScanStats> scanStats) {
        sendMessage(message, new ScanStatsMessage(scanStats));
    }

    @Override
    public void receiveMessage(final GetBackupStatsMessage message) {
        auth(ISession.from(message));
        logEntering(message);
        // TODO: check header for component
        if (message.getTargetId() > 0) {
            final IBackupClient target = getBackupController().getBackupClient(message.getTargetId());
            if (target == null) {
                log.trace("Unable to get backup stats, unknown targetId=" + message.getTargetId() + ". ");
                // local ui may allow unknown target
                if (ISession.from(message) instanceof HttpSession) {
                    sendMessage(message, new BackupStatsMessage(null));
                }
            } else {
                sendBackupStats(message, target);
            }
        } else {
            boolean sent = false;
            for (final IBackupClient target : getBackupController().getBackupClients()) {
                sendBackupStats(message, target);
                sent = true;
            }
            if (!sent) {
                log.trace("Unable to get backup stats, no targets");
                // local ui may allow unknown target
                if (ISession.from(message) instanceof HttpSession) {
                    sendMessage(message, new BackupStatsMessage(null));
                }
            }
        }
    }

    public void sendAllBackupStats() {
        // Pushes stats for every backup client and every backup server with a null request, so the
        // messages are not tied to any request.
        for (final IBackupClient entity : app.getBackup().getBackupClients()) {
            sendBackupStats(null, entity);
        }
        for (final IBackupServer entity : app.getBackup().getBackupServers()) {
            sendBackupStats(null, entity);
        }
    }

    public void sendBackupStats(final IMessage message, final IBackupEntity entity) {
        // The stats object is taken from the entity at call time and wrapped without further
        // processing.
        final BackupStats stats = entity.getStats();
        sendMessage(message, new BackupStatsMessage(stats));
    }

    @Override
    public void receiveMessage(final GetBackupStatsSummaryMessage message) {
        auth(ISession.from(message));
        logEntering(message);
        // Replies with the backup controller's current summary; unlike sendBackupStatsSummary this
        // does not also push tray stats.
        sendResponse(message, new BackupStatsSummaryMessage(getBackupController().getBackupStatsSummary()));

    }

    //endregion

    //region COOL AUTH & ACTION METHODS
    @Override
    public void receiveMessage(final LoginRequestMessage msg) {

        auth(ISession.from(msg));
        logEntering(msg);
        logUserActionRequest(msg);

        final LoginResponseMessage response = new LoginResponseMessage();

        try {
            // A registration request without a key falls back to the registration key stored in
            // the authority config.
            if (msg.isRegister() && StringUtils.isBlank(msg.getRegistrationKey())) {
                final String regKey = app.getConfig().servicePeer.authority.getValue().getRegistrationKey();
                msg.setRegistrationKey(regKey);
                log.trace("LoginRequest: Set registration key from config if not given by user.");
            }
            final boolean upgrading = app.isUpgrading();
            // While the service is upgrading, every login is answered with UPGRADING before any
            // credential check.
            if (upgrading) {
                response.addError(CPErrors.Global.UPGRADING);
                log.trace("LoginRequest: Upgrading");
                sendResponse(msg, response);
                return;
            }

            final String username = msg.getUsername();
            // A blank username or password fails at once without consulting the authority or the
            // login monitor, so it does not count as an attempt.
            if (StringUtils.isBlank(username) || StringUtils.isBlank(msg.getPassword())) {
                log.trace("LoginRequest: Missing username or password");
                response.addError(CPErrors.Login.FAILED);
                sendResponse(msg, response);
                return;
            }

            final boolean authenticated = app.getModel().isAuthenticated();
            // The blocked checks only apply once the service has been authenticated before;
            // blocked computers and users both get the generic FAILED error.
            if (authenticated) {
                if (app.getMyComputer().isBlocked()) {
                    log.trace("LoginRequest: computer blocked");
                    // block login, we already failed login on blocked requests
                    response.addError(CPErrors.Login.FAILED);
                    sendResponse(msg, response);
                    return;
                }
                if (app.getMyUser().isBlocked()) {
                    log.trace("LoginRequest: user blocked");
                    // block login, we already failed login on blocked requests
                    response.addError(CPErrors.Login.FAILED);
                    sendResponse(msg, response);
                    return;
                }
            }

            // With a connected authority the decision is delegated entirely to authorize; on
            // success neither authorize nor this method sends a reply, and a refusal never reaches
            // the offline password check.
            final RemotePeer cpc = app.getPeer().getCPC();
            if (cpc != null && cpc.isConnected()) {
                // When the authority is connected, it decides the login. An error is replied by
                // authorize itself, and a refused login does not go on to the offline check.
                authorize(msg, response);
                return;
            }

            final boolean isAuthorized = app.getModel().isAuthorized();
            // The offline path needs both an authorized model and a stored offline password hash;
            // the attempt is counted under LOCAL_LOGIN, success replies at once, too many attempts
            // replies TOO_MANY_ATTEMPTS, and a plain mismatch falls through to authorize.
            if (isAuthorized && offlinePasswordHashRepository.get().isPresent()) {
                log.trace(
                        "LoginRequest: Trying to login without CPC; we are authorized and have password in model.");
                // In cases where our CPC is down, we need to validate all login requests
                final LoginAttemptMonitor.LoginAttemptResult result = loginMonitor.attemptLogin(LOGIN_MONITOR_LOCAL_AUTH,
                        () -> app.isPasswordMatch(msg.getPassword()));

                if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_SUCCEEDED) {
                    log.trace("LoginRequest: SUCCESS - not LDAP and local password match.");
                    sendResponse(msg, response);
                    return;
                } else if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_DISABLED) {
                    response.addError(CPErrors.Login.TOO_MANY_ATTEMPTS);
                    sendResponse(msg, response);
                    return;
                }

                log.trace("LoginRequest: Failed to login locally. Attempt to login via CPC");
            }

            // Reached when the authority is not connected and offline login was unavailable or
            // failed; authorize still runs and sends its own error reply if it fails.
            authorize(msg, response);

        } catch (final Throwable e) {
            // Any unexpected failure becomes a SYSTEM error reply.
            log.warn("Failed to login via CPD, " + e.getMessage(), e);
            response.addError(CPErrors.Global.SYSTEM);
            sendResponse(msg, response);
            return;
        } finally {
            // Only unsuccessful responses are logged here, including those already sent by the
            // early returns; successful logins leave no response log from this method.
            if (!response.isSuccess()) {
                logUserActionResponse(response);
            }
        }
    }

    private boolean authorize(final LoginRequestMessage msg, final LoginResponseMessage response) {
        // Re-checks the session, then stores the server address given with the login before
        // authorising, so the authorisation goes to the address the user typed. An error is turned
        // into UPGRADING if an upgrade started meanwhile, and the reply is sent here; both callers
        // discard the returned flag.
        auth(ISession.from(msg));
        runtime.run(new UpdateAuthorityAddressFromLoginCmd(msg.getServerAddress()));
        final CPErrors.Error error = Authorizer.authorize(msg);
        if (error != null) {
            if (app.isUpgrading()) {
                log.trace("LoginRequest: Upgrading");
                response.addError(CPErrors.Global.UPGRADING);
            } else {
                response.addError(error);
            }
            sendResponse(msg, response);
            return false;
        }
        return true;
    }

    @Override
    public void receiveMessage(final GetConfigRequestMessage msg) {
        auth(ISession.from(msg));
        // Replies with a freshly constructed config response.
        sendConfigResponse(msg);
    }

    public void sendConfigResponse(final IMessage requestMessage) {
        // With a null request the response is an unprompted push, which is skipped when no session
        // exists.
        if (requestMessage == null && !isSession()) {
            return;
        }
        final GetConfigResponseMessage response = new GetConfigResponseMessage();
        sendMessage(requestMessage, response);
    }

    //endregion

    //region COOL MODEL METHODS

    private static void logEntering(final IMessage message) {
        // Trace-level entry log used by the handlers in addition to the info-level user action
        // log.
        log.trace("UIController", "receiveMessage", new Object[] { message });
    }

    public void sendComputerLicense(final boolean updateConfigPassword) {
        // Only when a session exists: builds the license message (optionally updating the config
        // password), broadcasts it and refreshes the tray app state.
        if (isSession()) {
            log.trace("UIController", "sendComputerLicense");
            final UpdateLicenseMessage response = runtime.run(new UpdateLicenseMessageBuildCmd(updateConfigPassword));
            sendBroadcast(response);
            sendAppStateToTray();
        }
    }

    @Override
    public void modelChanged(final Model model) {
        log.trace("UIController", "modelChanged");
        if (model instanceof AlertModel) {
            if (isSession()) {
                final AlertModel alerts = app.getModel().getAlerts();
                sendBroadcast(new AlertListMessage(alerts.list(), alerts.isNewAlert()));
                // The broadcast count here follows the desktop alert flag alone, unlike the reply
                // to AlertRequestMessage, which also suppresses it while a "CPD" session is
                // connected.
                sendBroadcast(new AlertCountMessage(alerts.isNewDesktopAlert() ? 1 : 0));
                sendAppStateToTray();
            }
        } else if (model instanceof SocialNetworkModel) {
            sendSocial(null);
        } else if (model instanceof RestoreJobQueue) {
            sendRestoreJobs(null);
        } else if (model instanceof ServiceModel) {
            sendAppStateToTray();
        } else if (model instanceof ReplaceDeviceModel) {
            final ReplaceDeviceModel rdm = (ReplaceDeviceModel) model;
            final ReplaceDeviceChangedMessage msg = new ReplaceDeviceChangedMessage(
                    rdm.isAvailable(),
                    rdm.isInProgress(),
                    rdm.getDeviceSelectedGuid(),
                    rdm.getScreenState());
            sendBroadcast(msg);
        }
    }
    //endregion

    //region COOL ALERT METHODS
    @Override
    public void receiveMessage(final AlertRemoveMessage msg) {
        auth(ISession.from(msg));
        log.trace("UIController", "receiveMessage");
        logUserActionRequest(msg);
        // The alert is removed, the new-alert flag cleared and the model saved before observers
        // are notified, so the list broadcast by modelChanged already lacks the removed alert. No
        // direct reply is sent.
        app.getModel().getAlerts().remove(msg.getId());
        app.getModel().getAlerts().clearNewAlert();
        app.getModel().save();
        app.getModel().getAlerts().notifyObservers();
    }

    @Override
    public void receiveMessage(final AlertRequestMessage msg) {
        auth(ISession.from(msg));
        final AlertModel alerts = app.getModel().getAlerts();
        sendResponse(msg, new AlertListMessage(alerts.list(), alerts.isNewAlert()));
        // The desktop count is 1 only when a new desktop alert exists and no "CPD" session is
        // connected. For example with "CPD" connected the count is 0 even if an alert is new.
        final boolean showDesktopAlert = !isConnected("CPD") && alerts.isNewDesktopAlert();
        sendResponse(msg, new AlertCountMessage(showDesktopAlert ? 1 : 0));
    }
    //endregion

    //region COOL PASS THRU METHODS
    @Override
    public void receiveMessage(final CommandMessage msg) {
        auth(ISession.from(msg));
        logUserActionRequest(msg);

        final CommandResponseMessage response = new CommandResponseMessage();

        try {
            // The whole command line is handed to the CLI command and its results copied into the
            // response.
            final String commandFlat = msg.getCommand();
            final List<CommandResult> results = runtime.run(new CliApiCmd(commandFlat));
            response.setResults(results);
        } catch (final Throwable e) {
            log.warn("Problem while running commands, " + e.getMessage(), e);
            response.addError(CPErrors.Global.SYSTEM);
            return;
        } finally {
            sendResponse(msg, response);
        }
    }

    @Override
    public void receiveMessage(final ExitingMessage msg) {
        auth(ISession.from(msg));

        // UIClient graceful shutdown
        log.info("UIClient exited normally.");
        // Marks the session as closed on purpose, as opposed to a dropped connection.
        ISession.from(msg).setDisconnectNormally(true);

        final String ac = ISession.from(msg).getAppCode();
        // When the "CPD" client exits while a "CPT" session is connected, a one-time STILL_RUNNING
        // popup is broadcast and the flag recorded in the helpNovice config and saved, so the
        // popup never repeats.
        final boolean cpdExited = StringUtils.isNotBlank(ac) && ac.equals("CPD");
        if (cpdExited) {
            final boolean cptConnected = isConnected("CPT");
            final boolean firstTime = !app.getConfig().helpNovice.is(HelpNovice.STILL_RUNNING);
            if (cptConnected && firstTime) {
                // Tell the tray that we still are running
                sendBroadcast(new TrayPopupMessage(TrayPopupMessage.Popup.STILL_RUNNING));
                // Make it only happen once.
                app.getConfig().helpNovice.add(HelpNovice.STILL_RUNNING);
                app.saveConfig();
            }
        }

        // For legacy HTTP sessions the token carried in the message value is revoked only for
        // remote UI sessions or when automatic login is off; a blank token is skipped. No reply is
        // sent for an exit.
        if (ISession.from(msg) instanceof LegacyHttpSession) {
            final LegacyHttpSession session = (LegacyHttpSession) ISession.from(msg);
            final boolean autoLogin = app.getRuntime().run(new LoginIsAutomaticApiCmd());
            if (session.isRemoteUI() || !autoLogin) {
                // Only invalidate the token if we are in remote mode or not in autoLogin mode.
                final String token = msg.getValue();
                if (StringUtils.isNotBlank(token)) {
                    final AuthTokenStore.AuthToken authToken = new AuthTokenStore.AuthToken(token);
                    httpTokenAuthorizer.removeTokenAndUnregister(authToken);
                } else {
                    log.trace("Skip removing token on ExitingMessage, no token in request.");
                }
            }
        }
    }

    @Override
    public void receiveMessage(final SaveDestinationMessage msg) {
        auth(ISession.from(msg));
        logUserActionRequest(msg);

        final SaveDestinationResponseMessage response = new SaveDestinationResponseMessage();

        try {
            // A supplied computer config is added and saved right away, before any authority call.
            final ComputerConfig computerConfig = msg.getConfig();
            if (computerConfig != null) {
                app.getConfig().socialNetwork.computerConfigs.add(computerConfig);
                app.saveConfigNow();
            }

            final Computer destination = msg.getDestination();
            // With a destination the save goes to the authority on a UIRequestToCPCThread, which
            // replies to the client; without one the reply is sent directly.
            if (destination != null) {
                final CPCSaveComputerMessage cpcRequest = new CPCSaveComputerMessage(destination);
                uiRequestToCPCThreadCreator.create(app, cpcRequest, msg, response).start();
            } else {
                msg.reply(response);
            }
        } catch (final Throwable e) {
            // Any failure, including in the config save, becomes a SYSTEM error reply.
            log.warn(e.getMessage(), e);
            response.addError(CPErrors.Global.SYSTEM);
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }
    //endregion

    //region REST WEB PAGES METHODS
    public void sendRestoreJobs(final RestoreJobsRequestMessage msg) {
        // A null request is the push from modelChanged and is skipped when no session exists;
        // otherwise the current restore queue is sent to the requester or broadcast.
        if (!isSession() && msg == null) {
            return;
        }
        final RestoreJobsResponseMessage response = new RestoreJobsResponseMessage();
        response.setJobs(app.getModel().getRestoreQueue().list());

        if (msg != null) {
            auth(ISession.from(msg));
            // A requester that has already gone away or timed out raises MessageException on
            // reply, which is ignored.
            try {
                msg.reply(response);
            } catch (final MessageException e) {
                // ignore exception, this message has been closed (or timedout)
            }
        } else {
            sendBroadcast(response);
        }
    }

    /**
     * Reply to the request with the current restore jobs.
     *
     * @param msg - restore message request
     */
    @Override
    public void receiveMessage(final RestoreJobsRequestMessage msg) {
        // Answers at once with the current queue rather than waiting for the next queue change.
        auth(ISession.from(msg));
        // UI would like an immediate response
        sendRestoreJobs(msg);
    }
    //endregion

    //region COOL ENCRYPTION KEY METHODS
    @Override
    public void receiveMessage(final SecurityKeyTypeRequestMessage msg) {
        auth(ISession.from(msg));
        logEntering(msg);
        logUserActionRequest(msg);

        // The current key state comes from the runtime; its type is compared with the requested
        // one to decide whether the authority must be involved.
        final ArchiveDataKeys keys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());

        final boolean customKey = msg.getType().equals(SecurityKeyType.CustomKey);
        final boolean typeChange = keys.getSecurityKeyType() != msg.getType();
        final int currentOrdinal = keys.getSecurityKeyType().ordinal();
        final int newOrdinal = msg.getType().ordinal();
        // Security key types are ranked by enum declaration order, and a lower ordinal than the
        // current one is refused as a downgrade. For example current ordinal 2 and requested 1 is
        // refused; an equal or higher ordinal continues.
        if (newOrdinal < currentOrdinal) {
            log.warn("We do not allow downgrade of data security key type.");
            final SecurityKeyTypeResponseMessage response = new SecurityKeyTypeResponseMessage();
            response.addError(CPErrors.Global.SYSTEM, app.getCPC().getFullAddress());
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        }
        // Any archive under legal hold blocks key type changes; the reply uses the generic SYSTEM
        // error with the authority address.
        final boolean hasLegalHoldArchives = isUnderLegalHold();
        if (hasLegalHoldArchives) {
            log.warn("Problem upgrading your security key. Please contact your administrator");
            final SecurityKeyTypeResponseMessage response = new SecurityKeyTypeResponseMessage();
            response.addError(CPErrors.Global.SYSTEM, app.getCPC().getFullAddress());
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        }
        // Switching to a private password needs a non-blank password of at least 8 characters and,
        // if a question is given, a non-blank answer; all failures share the SYSTEM error. For
        // example a 6-character password is refused (a null password counts as length 0).
        if (msg.getType().equals(SecurityKeyType.PrivatePassword)) {
            boolean error = false;
            if (StringUtils.isBlank(msg.getDataPassword())) {
                error = true;
                log.warn("If changing to private password, then an archive password is required.");
            }
            if (StringUtils.isNotBlank(msg.getDataQuestion()) && StringUtils.isBlank(msg.getDataAnswer())) {
                error = true;
                log.warn("If a question is specified then an answer is required.");
            }
            if (StringUtils.length(msg.getDataPassword()) < 8) {
                error = true;
                log.warn("If changing to private password, then the archive password must be 8 characters long.");
            }
            if (error) {
                // TODO: Better error code
                final SecurityKeyTypeResponseMessage response = new SecurityKeyTypeResponseMessage();
                response.addError(CPErrors.Global.SYSTEM, app.getCPC().getFullAddress());
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }
        }
        // A real type change must reach the authority: if no connection can be made
        // CPC_UNAVAILABLE is replied; otherwise the change is sent with the session id so the
        // answer can be routed back, and no reply is sent here.
        if (typeChange) {
            // We need to send something to the authority
            final RemotePeer cpc = app.getPeer().connectCPC(false);
            if (cpc == null) {
                final SecurityKeyTypeResponseMessage response = new SecurityKeyTypeResponseMessage();
                response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }
            app.getPeer()
                    .sendSecurityKeyType(msg.getType(),
                            msg.getDataPassword(),
                            msg.getDataQuestion(),
                            msg.getDataAnswer(),
                            msg.getPrivateKey(),
                            ISession.from(msg).getSessionId());
            return;
        } else {
            // Without a type change only a custom key is applied locally: the new key is stored
            // under the current type, a reply is sent and the service reauthorizes with the new
            // key. Any other unchanged type gets no reply.
            if (customKey) {
                // We can change this locally
                final SecurityKeyTypeResponseMessage response = new SecurityKeyTypeResponseMessage();

                app.getBackupController().setSecurityKey(keys.getSecurityKeyType(), msg.getPrivateKey(), null, null);
                app.getUI().sendMessage(msg, response);
                // reauthorize with the new key
                Authorizer.reauthorize();
            }
        }
    }

    private boolean isUnderLegalHold() {
        // Delegates to the application; each key-changing handler checks this before touching
        // keys.
        return app.isUnderLegalHold();
    }

    @Override
    public void receiveMessage(final UseDataPasswordRequestMessage msg) {
        auth(ISession.from(msg));
        logEntering(msg);
        logUserActionRequest(msg);

        final UseDataPasswordResponseMessage response = new UseDataPasswordResponseMessage();
        try {
            // This handler supplies a missing data key: a private password is checked by
            // decrypting the stored key, a custom key string is validated and installed.
            final ArchiveDataKeys keys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());

            // Already having a data key means the client should not have asked; the return still
            // runs finally, so an error-free response is sent.
            if (keys.dataKeyExists()) {
                assert false : "We shouldn't be receiving this message if we already have a backup key.";
                return;
            }

            if (SecurityKeyType.PrivatePassword == keys.getSecurityKeyType()) {
                // Decryption attempts are counted per user under USE_ARCHIVE_PASSWORD; too many
                // attempts and a wrong password map to distinct errors, and the returns still send
                // the response through finally.
                final LoginAttemptMonitor.LoginAttemptResult result = loginMonitor.attemptLogin(LOGIN_MONITOR_USE_ARCHIVE_PASSWORD,
                        app.getMyUser().getUserId(),
                        () -> getBackupController().decryptBackupKey(msg.getDataPassword()));

                if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_DISABLED) {
                    response.addError(CPErrors.Login.TOO_MANY_ATTEMPTS);
                    return;
                } else if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_FAILED) {
                    response.addError(CPErrors.Login.INCORRECT_LOGIN_PASSWORD);
                    return;
                }
            } else if (SecurityKeyType.CustomKey == keys.getSecurityKeyType()) {
                // The custom key string is validated before it is deserialised and installed as
                // the CustomKey data key.
                if (isValidCustomKey(msg.getDataPassword())) {
                    final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
                    final IArchiveKeySerializer serializer = factory.createArchiveKeySerializer();
                    final IArchiveKey privateKey = serializer.deserialize(msg.getDataPassword());
                    getBackupController().setSecurityKey(SecurityKeyType.CustomKey, privateKey, null, null);
                } else {
                    response.addError(CPErrors.PreferencesPanel.SECURITY_INVALID_CUSTOM_KEY);
                    return;
                }
            } else {
                // weird state, there is no data key, and the model claims there is still no data key
            }
        } catch (final Throwable e) {
            log.warn(e.toString(), e);
            response.addError(CPErrors.Global.SYSTEM);
        } finally {
            // Every path through the try, including the early returns and caught failures, ends
            // here with exactly one reply and a "KEYS:: " log entry.
            sendResponse(msg, response);
            logUserActionResponse("KEYS:: ", response);
        }
    }

    private static boolean isValidCustomKey(final String key) {
        // Validation uses the V1 archive key validator, the same version used to deserialise the
        // key afterwards.
        final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
        final IArchiveKeyValidator validator = factory.createKeyValidator();
        return validator.isValid(key);
    }
    //endregion

    //region RESTORE METHODS
    @Override
    public void receiveMessage(final CreateFolderArchiveRequestMessage msg) {
        auth(ISession.from(msg));
        logEntering(msg);
        logUserActionRequest(msg);

        // A new unique id is generated up front to serve as the guid of the child computer whose
        // archive will live in the chosen folder.
        final long guid = UniqueId.generateId();
        final CreateFolderArchiveResponseMessage response = new CreateFolderArchiveResponseMessage();

        try {
            // A blank path is refused with BLANK_NAME before anything touches the file system.
            if (StringUtils.isBlank(msg.getPath())) {
                log.warn("Attempt to create a child computer without a path. Ignoring request.");
                response.addError(CPErrors.Global.BLANK_NAME);
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }
            final boolean isMac = SystemProperties.isOs(Os.Macintosh);
            final boolean isRoot = "/".equals(msg.getPath());
            Path o = new Path(msg.getPath(), true);

            // On a Mac the root path "/" is replaced by a path named after the volume whose root
            // directory is "/", so the drive gets the volume's display name; if several match, the
            // last one wins.
            if (isMac && isRoot) {
                final List<Volume> roots = VolumeEnumerator.getVolumes();

                for (final Volume v : roots) {
                    if (v.getRootDir().getAbsolutePath().equals("/")) {
                        // found it
                        final String rootName = v.getName();
                        o = new MacRootRemotePath(rootName, fileUtilityService.newFile("/"));
                    }
                }
            }

            // The folder must be an existing, readable and writable directory, and an actual write
            // test must also succeed; either failure replies INVALID_MANIFEST_PATH.
            final File file = fileUtilityService.newFile(o.getSafePath());
            final boolean validDirectory = fileUtilityService.isDirectory(file) && file.exists() && file.canRead() && file.canWrite();
            if (!validDirectory) {
                response.addError(CPErrors.Global.INVALID_MANIFEST_PATH);
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }

            try {
                final WriteAccessTest test = new WriteAccessTest(o.getSafePath());
                test.performTest();
            } catch (final Throwable e) {
                response.addError(CPErrors.Global.INVALID_MANIFEST_PATH);
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }

            // Two drives may not share one location; the compare path is checked against those
            // already in use.
            if (getBackupController().isDrivePathUsed(o.getComparePath())) {
                log.warn("Unable to create drive, another drive already using location. dst=" + o.getComparePath());
                response.addError(CPErrors.Global.DRIVE_PATH_ALREADY_USED);
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }

            try {
                // The archive for this computer would live in a subfolder named after this
                // computer's guid; if a readable archive already sits there, its properties are
                // returned without error so the client can offer to attach instead of creating.
                final java.nio.file.Path archivePath = Paths.get(o.getSafePath()).resolve("" + app.getMyGuid());
                // That should point to the folder where this archive will go if a backup was started.
                // now ask if there's an archive there (and throw exception if there's an archive that could not be read)
                final Properties archiveProperties = getBackupController().findArchive(archivePath.toString());
                if (LangUtils.hasElements(archiveProperties)) {
                    log.info("  Unable to create new folder archive, archive already exists. Switch to attach. archive="
                            + archiveProperties);
                    // We have an archive, send to UI thread.
                    response.setArchiveProperties(archiveProperties);
                    sendResponse(msg, response);
                    logUserActionResponse(response);
                    return;
                }
            } catch (final InvalidArchiveException e) {
                log.warn(e.getMessage());
                response.addError(CPErrors.Import.INVALID_ARCHIVE);
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            } catch (final Throwable e) {
                log.warn(e.toString(), e);
                response.addError(CPErrors.Global.SYSTEM);
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }

            // The new child's config points its manifest at the chosen folder and marks the path
            // as no longer the default.
            final ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
            cc.manifestPath.setValue(o.getComparePath());
            cc.manifestPathDefault.setValue(false);

            // Wait for the result of the config update
            final ConfigUpdater.Result configResult = app.saveConfig(USER_WAIT_TIME);
            if (configResult.isTimeout()) {
                throw new Exception("Config update attempt timed out.");
            }
            if (configResult.isDisconnect()) {
                throw new Exception("Config update attempt disconnected.");
            }
            if (!configResult.getErrors().isEmpty()) {
                throw new Exception("Unable to update config, failed to send config to server. error=" + configResult.getErrors());
            } else {
                // Only after the config is saved is the authority asked to create the child
                // computer named after the folder; the CPC thread sends the reply.
                final CPCSaveChildComputerMessage cpcRequest = new CPCSaveChildComputerMessage(guid, o.getName(), false);
                uiRequestToCPCThreadCreator.create(app, cpcRequest, msg, response).start();
            }
        } catch (final Throwable e) {
            log.warn(e.toString(), e);
            response.addError(CPErrors.Global.SYSTEM);
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    @Override
    public void receiveMessage(final MoveJobRequestMessage msg) {
        auth(ISession.from(msg));
        logEntering(msg);
        logUserActionRequest(msg);
        final SourceManifestCopyJob job = msg.getJob();
        final CopyJobResponseMessage response = new CopyJobResponseMessage();
        try {
            // Check whether an archive already exists at the new location
            final String findArchiveFolder = msg.getNewArchiveLocation() + "/" + job.getSourceGuid();
            final Properties archiveProperties = getBackupController().findArchive(findArchiveFolder);
            if (LangUtils.hasElements(archiveProperties)) {
                /*
                 * A destination archive already exists, so this "move" is really an "attach" - so leave source
                 * intact and respond to UI with the archive properties of it.
                 */
                final ITargetArchiveProperties archiveServerProps = new BackupServerPropertiesFactory().create(archiveProperties);
                // When the archive found belongs to the same source and sits where that source's
                // backup server already keeps it, the move is a no-op: the job is stopped and an
                // empty response is still sent by finally; otherwise its properties are returned
                // so the client can switch to attach.
                boolean sameLocation = false;
                if (archiveServerProps.getGuid() == job.getSourceGuid()) {
                    final IBackupServer source = getBackupController().getBackupServer(job.getSourceGuid(), job.getTargetGuid());
                    if (source != null) {
                        final String newLocation = archiveServerProps.getLocation();
                        final String sourcePath = source.getArchiveFolderPath();
                        sameLocation = fileUtilityService.equals(newLocation, sourcePath);
                    }
                }
                if (sameLocation) {
                    log.debug("  Unable to move archive, archive already exists. Same location, ignore. archive="
                            + archiveProperties);
                    job.stop(true);
                    return;
                } else {
                    log.debug("  Unable to move archive, archive already exists. Switch to attach. archive="
                            + archiveProperties);
                    response.setArchiveProperties(archiveProperties);
                    return;
                }
            }

            // Prepares the job for the new location; a job that is neither failed nor done is
            // queued on the file copier and returned to the client.
            getBackupController().setupMoveManifest(job, msg.getNewArchiveLocation());

            response.setJob(job);
            if (!job.isError() && !job.isDone()) {
                log.info("Moving manifest, " + job);
                app.getFileCopier().add(job);
            } else if (job.getFirstError().equals(CopyJob.Error.FILE_NOT_FOUND)) {
                response.setJob(null);
                response.setSourceMissing(true);

                // update config
                final boolean self = job.getSourceGuid() == app.getMyGuid();
                final long guid = self ? job.getTargetGuid() : job.getSourceGuid();
                final ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
                cc.manifestPath.setValue(msg.getNewArchiveLocation());
                cc.manifestPathDefault.setValue(false);
                // Save config asynchronous, don't care about response
                app.saveConfig();
            }
        } catch (final InvalidArchiveException e) {
            log.warn(e.getMessage());
            response.addError(CPErrors.Import.INVALID_ARCHIVE);
            return;
        } catch (final Throwable e) {
            log.warn(e.getMessage(), e);
            job.setError(CopyJob.Error.SYSTEM, e.toString());
            job.stop(true);
            return;
        } finally {
            // Each return above passes through here, so every move request gets exactly one reply
            // and one response log entry.
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    @Override
    public void receiveMessage(final AttachArchiveRequestMessage msg) {
        auth(ISession.from(msg));
        logEntering(msg);
        logUserActionRequest(msg);

        final AttachArchiveResponseMessage response = new AttachArchiveResponseMessage();

        try {
            // The archive properties are mandatory and must describe a non-empty archive; a
            // missing or empty set ends in a SYSTEM error reply.
            final Properties details = msg.getArchiveProperties();
            if (details == null) {
                // probably a programming error
                throw new RuntimeException("Must specify archive properties.");
            }
            final ITargetArchiveProperties archive = new BackupServerPropertiesFactory().create(details);
            if (archive.isEmpty()) {
                throw new RuntimeException("Must provide archive properties.");
            }

            // The archive is classed as this computer's own backup (self), another computer owned
            // by the user (own) or anything else (friend). An archive from a computer unknown to
            // this service counts as friend, because own needs a known computer.
            final boolean self = archive.getGuid() == app.getMyGuid();

            final String attachLocation = Path.getSafePath(archive.getLocation());
            final Path attachParentLocation = new Path(fileUtilityService.newFile(attachLocation).getParentFile(), true);

            final Computer sourceComputer = app.getComputer(archive.getGuid());
            final boolean own = !self && sourceComputer != null && sourceComputer.isOwn();
            final boolean friend = !self && !own;

            final boolean adoptionInProgress = app.getModel().getReplaceDeviceModel().isInProgress();

            // Policy checks: self needs local folders allowed, own needs self-offering allowed
            // unless a device replacement is in progress, friend is always refused. Each adds a
            // specific error and throws, and the catch only sends the response because an error is
            // already set.
            if (self && !app.getMyUser().isAllowLocalFolders()) {
                // do not allow to attach to drive
                log.warn("Unable to attach, back up to local folders is not allowed.");
                response.addError(CPErrors.Import.FOLDER_DENIED);
                throw new RuntimeException();
            }

            if (own && !app.getMyUser().isAutoOfferSelf() && !adoptionInProgress) {
                log.warn("Unable to attach, back up to your other computers is not allowed.");
                response.addError(CPErrors.Import.ACCOUNT_DENIED);
                throw new RuntimeException();
            }

            if (friend) {
                log.warn("Unable to attach, back up to friends is not allowed.");
                response.addError(CPErrors.Import.FRIEND_DENIED);
                throw new RuntimeException();
            }

            // The archive folder itself must be an existing, readable, writable directory; the
            // warning logs each check result separately so the failing one is visible.
            final File file = fileUtilityService.newFile(attachLocation);
            final boolean validDirectory = fileUtilityService.isDirectory(file) && file.exists() && file.canRead() && file.canWrite();
            if (!validDirectory) {
                log.warn(String.format("Unable to attach, invalid location; directory=%b, exists=%b, canRead=%b, canWrite=%b, location=%s",
                        fileUtilityService.isDirectory(file),
                        file.exists(),
                        file.canRead(),
                        file.canWrite(),
                        attachLocation));
                response.addError(CPErrors.Global.INVALID_MANIFEST_PATH);
                throw new RuntimeException();
            }

            try {
                final WriteAccessTest test = new WriteAccessTest(attachLocation);
                test.performTest();
            } catch (final Throwable e) {
                log.warn("Unable to attach, failed to write to location: " + attachLocation);
                response.addError(CPErrors.Global.INVALID_MANIFEST_PATH);
                throw new RuntimeException();
            }

            // For this computer's own archives, the parent folder (the drive location) must not
            // already be used by another drive.
            if (self && getBackupController().isDrivePathUsed(attachParentLocation.getSafePath())) {
                log.warn("Unable to attach, drive already using location. dst=" + attachParentLocation);
                response.addError(CPErrors.Global.DRIVE_PATH_ALREADY_USED);
                throw new RuntimeException();
            }

            // Already listening to something?
            final IBackupServer src = getSrc(self, msg.getChildGuid(), archive.getGuid());

            if (src != null && src.isUsingForBackup()) {
                // if already listening to this location, there is nothing to do
                final String manifestPath = Path.getSafePath(src.getArchiveFolderPath());
                // Attaching the location already in use changes nothing and gets an empty reply.
                if (Objects.equals(manifestPath, attachLocation)) {
                    log.warn("User attempted to attach an archive into same location. " + manifestPath);
                    sendResponse(msg, response);
                    return;
                }

                // The archive being replaced is reported back with its on-disk size so the client
                // can show what was swapped out; an IOException is taken to mean there was no
                // original archive.
                try {
                    // A different manifest is active now, send it back so that it can be shown to the user as replaced
                    final ITargetArchiveProperties originalArchive = src.getServerProperties();
                    final long size = fileUtilityService.calcDiskUsage(fileUtilityService.newFile(manifestPath));
                    originalArchive.setSize(size);
                    response.setOriginalArchive((IBackupArchiveProperties) originalArchive);
                } catch (final IOException e) {
                    log.info("Attach, no original archive existed at " + manifestPath);
                }
                getBackupController().attach(src, attachParentLocation.getSafePath());
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }

            // A self attach without a child guid creates a new drive, so a fresh guid is generated
            // and returned to the client.
            Long childGuid = msg.getChildGuid();
            if (self && childGuid == null) {
                childGuid = UniqueId.generateId();
            }

            response.setChildGuid(childGuid);

            // The config entry changed is the drive's child guid for self attaches and the archive
            // owner's guid otherwise.
            final long guid = self ? childGuid : archive.getGuid();

            final ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);

            cc.manifestPath.setValue(attachParentLocation.getSafePath());
            cc.manifestPathDefault.setValue(false);

            // Wait for the result of the config update
            final ConfigUpdater.Result configResult = app.saveConfig(USER_WAIT_TIME);
            if (!configResult.isSuccess()) {
                if (configResult.isTimeout()) {
                    log.warn("Config update attempt timed out.");
                } else if (configResult.isDisconnect()) {
                    log.warn("Config update attempt disconnected.");
                } else {
                    log.warn("Unable to update config, failed to send config to server.");
                    for (final Enum<?> e : configResult.getErrors()) {
                        response.addError(e);
                    }
                }
                throw new RuntimeException();
            }

            // If the archive folder isn't named after the archive guid, rename it
            final File manifestPath = fileUtilityService.newFile(archive.getLocation());
            final long folderGuid = Long.parseLong(manifestPath.getName());
            if (folderGuid != archive.getGuid()) {
                final File tgtFile = fileUtilityService.newFile(
                        manifestPath.getParentFile() + File.separator + archive.getGuid());
                manifestPath.renameTo(tgtFile);
                // remove a file named after the old guid inside the renamed folder
                final long oldGuid = Long.parseLong(manifestPath.getName());
                final File oldGuidFile = fileUtilityService.newFile(tgtFile + File.separator + oldGuid);
                if (oldGuidFile.exists() && oldGuidFile.isFile() && Long.parseLong(oldGuidFile.getName()) == oldGuid) {
                    oldGuidFile.delete();
                }
            }

            // A new self drive is registered with the authority as a child computer named after
            // the parent folder; every other case asks the authority to link the archive's guid to
            // the destination, which is the drive's child guid for self and this computer
            // otherwise.
            CPCRequestMessage cpcRequest;
            if (self && msg.getChildGuid() == null) {
                final String name = attachParentLocation.getName();
                cpcRequest = new CPCSaveChildComputerMessage(childGuid, name, false);
                log.info(String.format("ATTACH, create new drive - %d at %s", childGuid, attachParentLocation));
            } else {
                final long srcGuid = archive.getGuid();
                final long dstGuid = self ? msg.getChildGuid() : app.getMyGuid();
                cpcRequest = new CPCEstablishNetworkRequestMessage(srcGuid, dstGuid, true);
                log.info(String.format("ATTACH, establish network with CPC. %d to %d at %s", srcGuid, dstGuid, attachParentLocation));
            }

            // The CPC thread sends the final reply once the authority answers.
            uiRequestToCPCThreadCreator.create(app, cpcRequest, msg, response).start();
        } catch (final Throwable e) {
            // SYSTEM is only added when no specific error was set before the throw, so policy and
            // path errors reach the client unchanged.
            if (response.isSuccess()) {
                log.warn(e.toString(), e);
                response.addError(CPErrors.Global.SYSTEM);
            }
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    protected IBackupServer getSrc(final boolean self, final Long childGuid, final long archiveGuid) {
        // Finds an existing backup server for the archive: by the archive guid for other
        // computers' archives, by this computer and the child guid for an existing drive, and none
        // for a new drive.
        IBackupServer src;
        if (!self) {
            src = getBackupController().getBackupServer(archiveGuid);
        } else if (childGuid != null) {
            src = getBackupController().getBackupServer(app.getMyGuid(), childGuid);
        } else {
            src = null;
        }
        return src;
    }

    @Override
    public void receiveMessage(final RestorePrivateKeyRequest msg) {
        auth(ISession.from(msg));
        logEntering(msg);
        logUserActionRequest(msg);

        final RestorePrivateKeyResponse response = new RestorePrivateKeyResponse();

        try {
            final BackupController bc = getBackupController();
            final List<Long> sourceGuids = msg.getSourceGuids();
            // Security key info is collected for each requested source guid in order; a failure
            // part way keeps the entries gathered so far and adds SYSTEM.
            for (final long guid : sourceGuids) {
                final SecurityKeyInfo info = bc.getSecurityKeyInfo(guid);
                response.addSecurityKeyInfo(info);
            }
        } catch (final Throwable e) {
            log.warn(e.toString(), e);
            response.addError(CPErrors.Global.SYSTEM);
            return;
        } finally {
            // The return in catch still passes through here, so the reply is always sent.
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    @Override
    public void receiveMessage(final ResetArchivePasswordRequestMessage msg) {
        auth(ISession.from(msg));
        logEntering(msg);
        logUserActionRequest(msg);

        // The key state is read before the try block, and reset works only with the private
        // password type and an existing question-and-answer encrypted key.
        final ArchiveDataKeys keys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());

        final SimpleResponseMessage response = new SimpleResponseMessage(SimpleRequestMessage.MessageId.RESET_ARCHIVE_PASSWORD);

        try {
            // New archive passwords shorter than 8 characters are refused with INVALID_PASSWORD.
            if (msg.getNewPassword().length() < 8) {
                response.addError(CPErrors.Login.INVALID_PASSWORD);
                throw new Exception();
            }

            if (SecurityKeyType.PrivatePassword != keys.getSecurityKeyType()) {
                throw new Exception(
                        "Unable to change data password, invalid security model. type=" + keys.getSecurityKeyType());
            }

            final IEncryptedArchiveKey lockedKey = keys.getSecureDataKeyQA();
            if (lockedKey == null) {
                throw new Exception(
                        "Unable to reset archive password, no question and answer secure archive key exists.");
            }

            final boolean hasLegalHoldArchives = isUnderLegalHold();
            if (hasLegalHoldArchives) {
                log.warn("Problem resetting your archive password. Please contact your administrator");
                throw new Exception(
                        "Problem modifying your archive password. Please contact your administrator");
            }

            // The security answer is checked by trying to decrypt the question-and-answer copy of
            // the key; attempts are counted per user under the shared change-password key, and
            // after success the attempt supplies the decrypted key through getDataKey.
            final SecureKeyQALoginAttempt loginAttempt = new SecureKeyQALoginAttempt(cryptoFallback, lockedKey, msg.getCurrentAnswer());

            // Assume we're changing the password for the current user
            final LoginAttemptMonitor.LoginAttemptResult result = loginMonitor.attemptLogin(LOGIN_MONITOR_CHANGE_ARCHIVE_PASSWORD,
                    app.getMyUser().getUserId(), loginAttempt);

            if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_DISABLED) {
                response.addError(CPErrors.Login.TOO_MANY_ATTEMPTS);
                throw new Exception();
            } else if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_FAILED) {
                response.addError(CPErrors.Login.INCORRECT_ANSWER);
                throw new Exception();
            }

            final IArchiveKey key = loginAttempt.getDataKey();
            // The loaded data key is preferred; the one decrypted from the answer is only used
            // when no key is loaded.
            IArchiveKey dataKey = keys.getDataKey();
            if (dataKey == null) { // No data key loaded, use the decrypted one.
                dataKey = key;
            }

            final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);

            final IArchiveKeyEncryptor encryptor = factory.createPasswordBasedArchiveKeyEncryptor(cryptoFallback, msg.getNewPassword());

            // The data key is re-encrypted under the new password and sent together with the
            // unchanged question-and-answer copy, so recovery keeps working after the reset.
            final IEncryptedArchiveKey newPub = encryptor.encrypt(dataKey);

            final IEncryptedArchiveKey sdkQA = keys.getSecureDataKeyQA();
            final RemotePeer cpc = app.getPeer().connectCPC(false);
            if (cpc == null) {
                response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
                throw new Exception();
            }
            final CPCSecurityKeyTypeRequestMessage cpcMsg = new CPCSecurityKeyTypeRequestMessage(newPub, sdkQA);
            // The logged key summary passes null for the plain data key, so only the encrypted
            // copies appear in the log.
            log.info("KEYS:: Send change archive password request to authority. {}", new ArchiveDataKeys(keys.getSecurityKeyType(), null, newPub, sdkQA));
            uiRequestToCPCThreadCreator.create(app, cpcMsg, msg, response).start();

        } catch (final Throwable e) {
            if (response.isSuccess()) {
                log.warn(e.toString(), e);
                response.addError(CPErrors.Global.SYSTEM);
            }
            sendResponse(msg, response);

            logUserActionResponse("KEYS:: ", response);
        }

    }

    @Override
    public void receiveMessage(final ChangeArchiveQuestionRequestMessage msg) {
        auth(ISession.from(msg));
        logEntering(msg);
        logUserActionRequest(msg);

        // Question and answer are required, enforced here only when assertions are enabled.
        assert StringUtils.isNotBlank(msg.getAnswer());
        assert StringUtils.isNotBlank(msg.getQuestion());
        final SimpleResponseMessage response = new SimpleResponseMessage(SimpleRequestMessage.MessageId.CHANGE_ARCHIVE_QUESTION);

        try {
            final ArchiveDataKeys keys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());

            if (SecurityKeyType.PrivatePassword != keys.getSecurityKeyType()) {
                throw new Exception(
                        "Unable to change data password, invalid security model. type=" + keys.getSecurityKeyType());
            }

            // Changing the recovery question needs the current archive password, checked by
            // decrypting the password-encrypted key.
            final IArchiveKey dataKey = keys.getDataKey();

            final IEncryptedArchiveKey lockedKey = keys.getSecureDataKey();
            if (lockedKey == null) {
                throw new Exception("Unable to change archive password, no secure data key exists.");
            }

            final boolean hasLegalHoldArchives = isUnderLegalHold();
            if (hasLegalHoldArchives) {
                log.warn("Problem modifying your security key. Please contact your administrator");
                throw new Exception("Problem modifying your security key. Please contact your administrator");
            }

            // Attempts count under the shared change-password key for the current user; a wrong
            // password gives INCORRECT_LOGIN_PASSWORD and too many gives TOO_MANY_ATTEMPTS.
            final SecureKeyLoginAttempt loginAttempt = new SecureKeyLoginAttempt(cryptoFallback, lockedKey, msg.getCurrentPassword());

            // Assume we're changing the password for the current user
            final LoginAttemptMonitor.LoginAttemptResult result = loginMonitor.attemptLogin(LOGIN_MONITOR_CHANGE_ARCHIVE_PASSWORD,
                    app.getMyUser().getUserId(), loginAttempt);

            if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_DISABLED) {
                response.addError(CPErrors.Login.TOO_MANY_ATTEMPTS);
                throw new Exception();
            } else if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_FAILED) {
                response.addError(CPErrors.Login.INCORRECT_LOGIN_PASSWORD);
                throw new Exception();
            }

            final IArchiveKey key = loginAttempt.getDataKey();
            IArchiveKey keyToEncrypt = dataKey;
            if (keyToEncrypt == null) { // No data key loaded, use the decrypted one.
                keyToEncrypt = key;
            }

            final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);

            // The data key (loaded, else the one just decrypted) is encrypted with the new
            // question and answer and sent alongside the unchanged password-encrypted key.
            final IArchiveKeyEncryptor encryptor = factory.createRecoveryBasedArchiveKeyEncryptor(cryptoFallback, msg.getQuestion(), msg.getAnswer());

            final IEncryptedArchiveKey sdk = encryptor.encrypt(keyToEncrypt);

            final RemotePeer cpc = app.getPeer().connectCPC(false);
            if (cpc == null) {
                response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
                throw new Exception();
            }
            final CPCSecurityKeyTypeRequestMessage cpcMsg = new CPCSecurityKeyTypeRequestMessage(keys.getSecureDataKey(), sdk);
            uiRequestToCPCThreadCreator.create(app, cpcMsg, msg, response).start();

        } catch (final Throwable e) {
            if (response.isSuccess()) {
                log.warn(e.toString(), e);
                response.addError(CPErrors.Global.SYSTEM);
            }
            sendResponse(msg, response);
            logUserActionResponse("KEYS:: ", response);
        }
    }

    @Override
    public void receiveMessage(final CreateArchivePasswordRequestMessage msg) {
        auth(ISession.from(msg));
        logEntering(msg);
        logUserActionRequest(msg);

        final SimpleResponseMessage response = new SimpleResponseMessage(SimpleRequestMessage.MessageId.CREATE_ARCHIVE_PASSWORD);

        try {
            final ServiceModel svcModel = app.getModel();
            final ArchiveDataKeys keys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());
            // Creating an archive password is only allowed when the model reports the stored
            // encrypted key as bad or due for an update, which is why no current password is
            // checked here.
            final boolean createDataKey = svcModel.isSecureDataKeyBad() || svcModel.isSecureDataKeyUpdateRequired();
            if (!createDataKey) {
                throw new Exception(
                        "Unable to create archive password, the secure data key isn't bad and an update is not required");
            }

            // The same 8-character minimum as for reset and change applies.
            if (msg.getPassword().length() < 8) {
                response.addError(CPErrors.Login.INVALID_PASSWORD);
                throw new Exception();
            }

            if (SecurityKeyType.PrivatePassword != keys.getSecurityKeyType()) {
                throw new Exception(
                        "Unable to change data password, invalid security model. type=" + keys.getSecurityKeyType());
            }
            log.info("CREATE_ARCHIVE_KEY:: User submitted an archive password, forwarding to CPC.");

            final boolean hasLegalHoldArchives = isUnderLegalHold();
            if (hasLegalHoldArchives) {
                log.warn("Problem creating archive password. Please contact your administrator");
                throw new Exception("Problem creating archive password. Please contact your administrator");
            }

            final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);

            // The loaded data key is encrypted under the new password; the recovery copy is only
            // produced when a question is given and is otherwise sent as null.
            final IArchiveKeyEncryptor encryptor = factory.createPasswordBasedArchiveKeyEncryptor(cryptoFallback, msg.getPassword());

            final IEncryptedArchiveKey sdk = encryptor.encrypt(keys.getDataKey());
            IEncryptedArchiveKey sdkQA = null;

            if (StringUtils.isNotBlank(msg.getQuestion())) {
                final IArchiveKeyEncryptor recoveryEncryptor = factory.createRecoveryBasedArchiveKeyEncryptor(cryptoFallback, msg.getQuestion(), msg.getAnswer());
                sdkQA = recoveryEncryptor.encrypt(keys.getDataKey());
            }

            // The authority must be reachable to store the new encrypted keys, else
            // CPC_UNAVAILABLE is replied.
            final RemotePeer cpc = app.getPeer().connectCPC(false);
            if (cpc == null) {
                response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
                throw new Exception();
            }
            final CPCSecurityKeyTypeRequestMessage cpcMsg = new CPCSecurityKeyTypeRequestMessage(sdk, sdkQA);
            uiRequestToCPCThreadCreator.create(app, cpcMsg, msg, response).start();

        } catch (final Throwable e) {
            if (response.isSuccess()) {
                log.warn(e.toString(), e);
                response.addError(CPErrors.Global.SYSTEM);
            }
            sendResponse(msg, response);
            logUserActionResponse("KEYS:: ", response);
        }
    }

    @Override
    public void receiveMessage(final ChangeArchivePasswordRequestMessage msg) {
        auth(ISession.from(msg));
        logEntering(msg);
        logUserActionRequest(msg);

        // A bad stored key means the password is being set without a current one, so the client
        // must not send a current password in that case (checked only with assertions enabled).
        final boolean createDataKey = app.getModel().isSecureDataKeyBad();
        assert !createDataKey || msg.getCurrentPassword() == null;

        final ArchiveDataKeys keys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());

        final SimpleResponseMessage response = new SimpleResponseMessage(SimpleRequestMessage.MessageId.CHANGE_ARCHIVE_PASSWORD);

        try {
            if (msg.getNewPassword().length() < 8) {
                response.addError(CPErrors.Login.INVALID_PASSWORD);
                throw new Exception();
            }

            if (SecurityKeyType.PrivatePassword != keys.getSecurityKeyType()) {
                throw new Exception(
                        "Unable to change data password, invalid security model. type=" + keys.getSecurityKeyType());
            }

            IArchiveKey dataKey = keys.getDataKey();

            // With a bad key the verification step is skipped and the loaded data key is used as
            // is; otherwise the current password must decrypt the stored key, with attempts
            // counted under the shared change-password key.
            if (createDataKey) {
                log.info("CREATE_ARCHIVE_KEY:: User submitted an archive password, forwarding to CPC.");
            } else {
                final IEncryptedArchiveKey lockedKey = keys.getSecureDataKey();
                if (lockedKey == null) {
                    throw new Exception("Unable to change archive password, no secure data key exists.");
                }

                final SecureKeyLoginAttempt loginAttempt = new SecureKeyLoginAttempt(cryptoFallback, lockedKey, msg.getCurrentPassword());

                // Assume we're changing the password for the current user
                final LoginAttemptMonitor.LoginAttemptResult result = loginMonitor.attemptLogin(LOGIN_MONITOR_CHANGE_ARCHIVE_PASSWORD,
                        app.getMyUser().getUserId(), loginAttempt);

                if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_DISABLED) {
                    response.addError(CPErrors.Login.TOO_MANY_ATTEMPTS);
                    throw new Exception();
                } else if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_FAILED) {
                    response.addError(CPErrors.Login.INCORRECT_LOGIN_PASSWORD);
                    throw new Exception();
                }

                final IArchiveKey key = loginAttempt.getDataKey();
                if (dataKey == null) { // No data key loaded, use the decrypted one.
                    dataKey = key;
                }
            }

            // The legal hold check comes after password verification here, so a wrong password is
            // still counted by the monitor even when the change would be refused for the hold.
            final boolean hasLegalHoldArchives = isUnderLegalHold();
            if (hasLegalHoldArchives) {
                log.warn("Problem modifying your archive password. Please contact your administrator");
                throw new Exception("Problem modifying your archive password. Please contact your administrator");
            }

            final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);

            final IArchiveKeyEncryptor encryptor = factory.createPasswordBasedArchiveKeyEncryptor(cryptoFallback, msg.getNewPassword());

            // The data key is re-encrypted with the new password and sent with the existing
            // question-and-answer copy; the response is logged without the "KEYS:: " prefix.
            final IEncryptedArchiveKey newSDK = encryptor.encrypt(dataKey);

            final RemotePeer cpc = app.getPeer().connectCPC(false);
            if (cpc == null) {
                response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
                throw new Exception();
            }
            final CPCSecurityKeyTypeRequestMessage cpcMsg = new CPCSecurityKeyTypeRequestMessage(newSDK, keys.getSecureDataKeyQA());
            uiRequestToCPCThreadCreator.create(app, cpcMsg, msg, response).start();

        } catch (final Throwable e) {
            if (response.isSuccess()) {
                log.warn(e.toString(), e);
                response.addError(CPErrors.Global.SYSTEM);
            }
            sendResponse(msg, response);

            logUserActionResponse(response);
        }
    }
    //endregion

    //region COOL NETWORK METHODS
    @Override
    public void receiveMessage(final NetworkInterfacesRequestMessage msg) {
        auth(ISession.from(msg));
        logEntering(msg);

        final NetworkInterfacesResponseMessage response = new NetworkInterfacesResponseMessage();
        try {
            // Every interface the JVM reports is added, whatever its state; a SocketException adds
            // SYSTEM and the finally still sends the reply.
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                response.add(interfaces.nextElement());
            }
        } catch (final SocketException e) {
            log.warn("Unable to get network interfaces, ", e);
            response.addError(CPErrors.Global.SYSTEM);
            return;
        } finally {
            sendResponse(msg, response);
        }
    }
    //endregion

    //region COOL BRIDGED TOOL METHODS
    @Override
    public void receiveMessage(final SsoAuthInitiateRequestMessage msg) {
        auth(ISession.from(msg));
        logEntering(msg);
        logUserActionRequest(msg);

        final SsoAuthInitiateResponseMessage response = new SsoAuthInitiateResponseMessage();

        // Blocked checks only apply once the service has been authenticated, and report
        // Reauthorize.BLOCKED rather than the login FAILED error.
        final boolean authenticated = app.getModel().isAuthenticated();
        if (authenticated) {
            if (app.getMyComputer().isBlocked()) {
                log.trace("SsoInitiateRequestMessage: computer blocked");
                // block login, we already failed login on blocked requests
                response.addError(CPErrors.Reauthorize.BLOCKED);
                sendResponse(msg, response);
                return;
            }
            if (app.getMyUser().isBlocked()) {
                log.trace("SsoInitiateRequestMessage: user blocked");
                // block login, we already failed login on blocked requests
                response.addError(CPErrors.Reauthorize.BLOCKED);
                sendResponse(msg, response);
                return;
            }
        }

        // The server address from the request is stored before the authority is contacted, as in
        // the password login.
        runtime.run(new UpdateAuthorityAddressFromLoginCmd(msg.getServerAddress()));

        // Absent optional fields are passed to the authority request as null.
        final String username = msg.getUsername().orElse(null);
        final String registrationKey = msg.getRegKey().orElse(null);
        final String orgRegistrationKey = msg.getOrgRegKey().orElse(null);

        final CPCSsoAuthInitiateRequestMessage cpcRequest = new CPCSsoAuthInitiateRequestMessage(
                msg.isRegister(),
                registrationKey,
                orgRegistrationKey,
                username);

        final UIRequestToCPCThread uiRequestToCPCThread = uiRequestToCPCThreadCreator.create(app, cpcRequest, msg, response);
        // Single sign-on may start while this computer is deauthorized, so the thread is allowed
        // to connect anyway; the thread sends the reply.
        uiRequestToCPCThread.setCpcConnectEvenIfDeauthorized(true);
        uiRequestToCPCThread.start();
    }

    public void sendAppStateToTray() {
        // Only sent when a session that takes AppStateMessage is connected; the message is built
        // from the application's current state.
        if (isConnected(AppStateMessage.class)) {
            sendBroadcast(AppStateMessage.buildMessage(app));
        }
    }

    private void sendStatsToTray() {
        // Same guard for tray stats, using StatsMessage.
        if (isConnected(StatsMessage.class)) {
            sendBroadcast(StatsMessage.buildMessage(app));
        }
    }

    @Override
    public void receiveMessage(final ReplaceDeviceRequestMessage msg) {
        logEntering(msg);
        auth(ISession.from(msg));
        final long newGuid = msg.getGuid();
        final ReplaceDeviceResponseMessage response = new ReplaceDeviceResponseMessage();
        // A returned error enum is added to the response and logged; a null result means the
        // replacement was accepted or started.
        final Enum<?> error = replaceDevice(newGuid);
        if (error != null) {
            response.addError(error);
            log.error("Couldn't replace device; error={}", error);
        }
        sendResponse(msg, response);
    }

    public Enum<?> replaceDevice(final long newGuid) {
        log.info("Replacing this device with new guid={}", newGuid);

        // A connection attempt is made first; its result is not used, and the checks below read
        // the peer's connection and login state instead.
        app.getPeer().connectCPC(false);

        final boolean alreadyConnected = app.getPeer().isConnected(app.getCPC().getGuid())
                && app.getPeer().isCPCLoggedIn();

        // In the reauthorize state a logged-in authority connection is required: the replacing
        // flag is set and the deauthorize request runs on a daemon thread, so this returns before
        // it completes. Without that connection CPC_UNAVAILABLE is returned.
        if (alreadyConnected && app.getModel().isReauthorize()) {
            app.getModel().getReplaceDeviceModel().setReplacingDevice(true);
            final CPCDeauthorizeBlockingRequestor requester = new CPCDeauthorizeBlockingRequestor(app, newGuid, true, true);
            final Thread thread = new Thread(requester);
            thread.setDaemon(true);
            thread.start();
            return null;
        } else if (app.getModel().isReauthorize()) {
            return CPErrors.Global.CPC_UNAVAILABLE;
        } else {
            // Outside the reauthorize state the service deauthorizes itself with the new guid
            // synchronously and logs the identity change from the old guid.
            final long oldGuid = app.getMyGuid();
            final String deauthMsg = "Device replace oldGuid='" + oldGuid + "', newGuid='" + newGuid + "'.";
            app.deauthorizeWithGuid(newGuid, false, null, deauthMsg);

            log.info("GUID. Change identity. oldGuid=" + oldGuid + ", newGuid=" + newGuid);
        }
        return null;
    }
    //endregion

    public void receiveMessage(final PauseBackupRequestMessage msg) {
        logEntering(msg);
        final Long backupSetId = msg.getBackupSetId();
        final Long planUid = msg.getPlanUid();
        final Long destinationGuid = msg.getDestinationGuid();
        final Long durationMinutes = msg.getDurationMinutes();

        // Pause requests skip auth; the request's optional ids select the pause scope in
        // pauseBackup.
        final PauseBackupResult<Set<BackupSetId>> result = pauseBackup(backupSetId, planUid, destinationGuid, durationMinutes);

        final Optional<PauseBackupResult.PauseBackupError> error = result.getError();
        final PauseBackupResponseMessage responseMessage;
        // Errors are returned with their message (empty if none); on success the paused backup set
        // ids are sent as plain numbers, an empty set when the result has no value, and the stats
        // summary is pushed so clients see the paused state.
        if (error.isPresent()) {
            responseMessage = new PauseBackupResponseMessage(error.get(), result.getErrorMessage().orElse(""));
        } else {
            responseMessage = new PauseBackupResponseMessage(result.getValue()
                    .map(backupSetIds -> backupSetIds.stream()
                            .map(AbstractGuid::asPrimitive)
                            .collect(Collectors.toSet()))
                    .orElseGet(Collections::emptySet));
            sendBackupStatsSummary();
        }
        sendResponse(msg, responseMessage);
    }

    public PauseBackupResult<Set<BackupSetId>> pauseBackup(final Long backupSetIdValue,
                                                           final Long planUidValue,
                                                           final Long destinationGuidValue,
                                                           final Long durationMinutes) {
        // At most one scope may be given: backup set alone pauses that set, plan alone that plan,
        // destination alone that destination, none pauses everything, and any combination is a
        // malformed request. For example set 5 with destination 9 is refused; the duration is
        // passed through unchanged, even when null.
        final Optional<BackupSetId> backupSetId = BackupSetId.ofNullable(backupSetIdValue);
        final Optional<PlanUid> planUid = PlanUid.ofNullable(planUidValue);
        final Optional<DestinationGuid> destinationGuid = DestinationGuid.ofNullable(destinationGuidValue);
        if (backupSetId.isPresent()) {
            if (planUid.isPresent() || destinationGuid.isPresent()) {
                return PauseBackupResult.malformedRequestFailure("Expecting either a backupSetId, planUid," +
                        " or destinationGuid but received more than one");
            }
            return runtime.run(new PauseBackupSetCmd(backupSetId.get(), durationMinutes));
        }
        if (planUid.isPresent()) {
            if (destinationGuid.isPresent()) {
                return PauseBackupResult.malformedRequestFailure("Expecting either a backupSetId, planUid," +
                        " or destinationGuid but received more than one");
            }
            return runtime.run(new PausePlanCmd(planUid.get(), durationMinutes));
        }
        if (destinationGuid.isPresent()) {
            return runtime.run(new PauseDestinationCmd(destinationGuid.get(), durationMinutes));
        }
        return runtime.run(new PauseAllBackupsCmd(durationMinutes));
    }

    public void receiveMessage(final PauseBackupAllowedRequestMessage msg) {
        logEntering(msg);
        final Long backupSetIdValue = msg.getBackupSetId();
        final Long planUidValue = msg.getPlanUid();
        final PauseBackupAllowedResponseMessage response = pauseBackupAllowed(backupSetIdValue, planUidValue);
        sendResponse(msg, response);
    }

    private PauseBackupAllowedResponseMessage pauseBackupAllowed(final Long backupSetIdValue, final Long planUidValue) {
        // Without any id the reply lists the keys of the backup set types that may be paused;
        // otherwise the specific set or plan is checked.
        if (backupSetIdValue == null && planUidValue == null) {
            final Set<String> pauseTypes = getPauseBackupTypesAllowed().stream().map(BackupSetType::getKey).collect(Collectors.toSet());
            return new PauseBackupAllowedResponseMessage(pauseTypes);
        }

        final PauseBackupResult<Boolean> result = isPauseBackupAllowed(backupSetIdValue, planUidValue);
        final Optional<PauseBackupResult.PauseBackupError> error = result.getError();
        if (error.isPresent()) {
            return new PauseBackupAllowedResponseMessage(error.get(), result.getErrorMessage().orElse(""));
        }
        // When the result carries no id, -1 is sent, and a missing allowed flag is treated as
        // false.
        return new PauseBackupAllowedResponseMessage(result.getId().orElse(-1L), result.getValue().orElse(false));
    }

    public PauseBackupResult<Boolean> isPauseBackupAllowed(final Long backupSetIdValue, final Long planUidValue) {
        final Optional<BackupSetId> backupSetId = BackupSetId.ofNullable(backupSetIdValue);
        final Optional<PlanUid> planUid = PlanUid.ofNullable(planUidValue);
        // Exactly one of set or plan must be given; both or neither is malformed. The neither case
        // is not reached from pauseBackupAllowed, which handles it first, but other callers of
        // this public method can reach it.
        if (backupSetId.isPresent() && planUid.isPresent()) {
            return PauseBackupResult.malformedRequestFailure("Expecting either a backupSetId or a planUid but received both");
        }
        if (backupSetId.isPresent()) {
            return runtime.run(new PauseBackupSetAllowedCmd(backupSetId.get()));
        }
        if (planUid.isPresent()) {
            return runtime.run(new PausePlanAllowedCmd(planUid.get()));
        }
        return PauseBackupResult.malformedRequestFailure("Expecting either a backupSetId or a planUid but received neither");
    }

    public Set<BackupSetType> getPauseBackupTypesAllowed() {
        // The allowed types come straight from the runtime command.
        return runtime.run(new GetPauseBackupTypesAllowedCmd());
    }

    public void receiveMessage(final ResumeBackupRequestMessage msg) {
        logEntering(msg);
        final Long backupSetId = msg.getBackupSetId();
        final Long planUid = msg.getPlanUid();
        final Long destinationGuid = msg.getDestinationGuid();
        // Mirrors the pause handler, but no stats summary is pushed after a resume.
        final PauseBackupResult<Set<BackupSetId>> result = resumeBackup(backupSetId, planUid, destinationGuid);

        final Optional<PauseBackupResult.PauseBackupError> error = result.getError();
        final ResumeBackupResponseMessage responseMessage;
        if (error.isPresent()) {
            responseMessage = new ResumeBackupResponseMessage(error.get(), result.getErrorMessage().orElse(""));
        } else {
            responseMessage = new ResumeBackupResponseMessage(result.getValue()
                    .map(backupSetIds -> backupSetIds.stream()
                            .map(AbstractGuid::asPrimitive)
                            .collect(Collectors.toSet()))
                    .orElseGet(Collections::emptySet));
        }
        sendResponse(msg, responseMessage);
    }

    public PauseBackupResult<Set<BackupSetId>> resumeBackup(final Long backupSetIdValue,
                                                            final Long planUidValue,
                                                            final Long destinationGuidValue) {
        final Optional<BackupSetId> backupSetId = BackupSetId.ofNullable(backupSetIdValue);
        final Optional<PlanUid> planUid = PlanUid.ofNullable(planUidValue);
        final Optional<DestinationGuid> destinationGuid = DestinationGuid.ofNullable(destinationGuidValue);
        // A backup set may be combined with a destination to resume just that pair; set with plan,
        // or plan with destination, is malformed (set, plan and destination together fail on the
        // set-with-plan check). A lone destination resumes it everywhere and no ids resume
        // everything. For example set 5 with destination 9 resumes only that pair.
        if (backupSetId.isPresent()) {
            if (planUid.isPresent()) {
                return PauseBackupResult.malformedRequestFailure("Expecting either a backupSetId (optionally with a destination), planUid, " +
                        "or destination but received more than one");
            }
            if (destinationGuid.isPresent()) {
                return runtime.run(new ResumeBackupSetDestinationPairCmd(backupSetId.get(), destinationGuid.get()));
            }
            return runtime.run(new ResumeBackupSetCmd(backupSetId.get()));
        }
        if (planUid.isPresent()) {
            if (destinationGuid.isPresent()) {
                return PauseBackupResult.malformedRequestFailure("Expecting either a backupSetId (optionally with a destination), planUid, " +
                        "or destination but received more than one");
            }
            return runtime.run(new ResumePlanCmd(planUid.get()));
        }
        if (destinationGuid.isPresent()) {
            return runtime.run(new ResumeDestinationCmd(destinationGuid.get()));
        }
        return runtime.run(new ResumeAllBackupsCmd());
    }

    public HttpTokenAuthorizer getHttpTokenAuthorizer() {
        return this.httpTokenAuthorizer;
    }

    public void clearHttpAuthTokens() {
        // Revokes every HTTP token, so every HTTP client must authenticate again.
        httpTokenAuthorizer.invalidateAllTokens();
    }

    public boolean isHttpAuthDisabled() {
        // Reads the HTTP server disabled property at call time, so a change to it shows up on the
        // next call.
        return CpsProperty.HttpServer.DISABLED.getValue();
    }

    public ILoginMonitor getLoginMonitor() {
        return loginMonitor;
    }
}
