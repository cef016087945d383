/*
 * Runs each login, registration, reauthorization or authority-forced authorization on its own
 * worker thread. The static entry points check their input and start an Authorizer. doWork then
 * connects to the authority (the CPC) and takes the static inprogress lock, so only one attempt
 * talks to the authority at a time. Under that lock it fetches the auth rules, builds and sends a
 * CPCLoginMessage, and either handles the reply's errors or applies a successful login: keys,
 * config, settings, social network, alerts and peer readiness. finish reports the errors collected
 * in uiResponse to the UI, may start auto registration again, and posts a test event. setApp must
 * supply the shared app before any other call.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.ComputerType;
import com.ixlatra.common.MigrationToolType;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.DuplicateIdentityAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.common.alert.ReassignIdentityDoneAlert;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServicePeerConfig;
import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.common.peer.BlockingRequesterFactory;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.authorityAddressFallback.ClearAuthorityFallbackAddressesCmd;
import com.ixlatra.service.event.PeerReadyEvent;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.AppState;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpSession;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyEncryptor;
import com.renrilin.archive.key.IArchiveKeyFactory;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.auth.PasswordUtil;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.crypto.StringHasher;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.deviceinformation.OsInformationProvider;
import com.renrilin.deviceinformation.properties.JvmProperty;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.hash.IDigestValue;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.login.DuplicateGuidCounterIncrementAndGetCmd;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.peer.PeerLocation;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.migration.SystemMigrationMessages;
import com.renrilin.service.IClientRuntime;
import com.renrilin.service.compliance.ComplianceUpdateApiCmd;
import com.renrilin.service.crypto.CryptoConfigurator;
import com.renrilin.service.datakey.ArchiveDataKeys;
import com.renrilin.service.datakey.ArchiveDataKeysGetApiCmd;
import com.renrilin.service.datakey.ArchiveDataKeysUpdateApiCmd;
import com.renrilin.service.offlinepasswordhash.OfflinePasswordHashRepository;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.peer.PeerService;
import com.renrilin.service.settings.SettingsNotAvailableException;
import com.renrilin.service.storage.AuthorizedService;
import com.renrilin.service.transportkeys.TransportKeyRepository;
import com.renrilin.test.TestBus;
import com.renrilin.test.TestBusEvent;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.validation.rules.EmailRule;
import com.lorbetec.service.model.KeyStorage;
import com.lorbetec.service.tamperdetection.TamperDetectionService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.UncheckedTimeoutException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class Authorizer extends AWorker {

    /**
     * Every message from this logger carries the "AUTH:: " prefix, so one attempt's steps can be
     * picked out of a shared log.
     */
    private static final Logger log = LoggerFactory.getLogger(Authorizer.class, "AUTH:: ");
    /**
     * Wait in milliseconds (two minutes) used while the model is in reauthorize mode. It bounds
     * the connect and every blocking request of the attempt. Other attempts use the
     * WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN property instead.
     */
    private static final long REAUTH_WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN = 120000;
    /**
     * Base retry delay of 900000 ms (15 minutes). It is written to the app state as the next
     * reauthorize interval when an attempt fails in a way that should be retried later.
     */
    private static final long REAUTH_RETRY_INTERVAL = 15 * 60 * 1000;
    /**
     * Bound for the random part that generateRandomReauthInterval adds to the base delay, so the
     * retry delays of many devices do not all come out equal.
     */
    private static final long REAUTH_RETRY_MAX_RANDOM_INTERVAL_ADDITION = 15 * 60 * 1000;

    /**
     * Shared by every worker and static entry point. Each of them dereferences it, so setApp must
     * run first.
     */
    private static CPService app;
    /**
     * Created together with the worker. finish logs its elapsed time as the duration of the whole
     * attempt.
     */
    private final Stopwatch sw = new Stopwatch();
    /**
     * True when no password was given. Such an attempt authenticates with the stored login key
     * instead of creating a new data key, and the UI request checks for manual attempts are
     * skipped.
     */
    private final boolean autoAuthorize;
    /**
     * True only for a manual attempt that carries a password. The static authorize clears the flag
     * it passes in when there is no registration key, so a registration without a key runs as a
     * plain login.
     */
    private final boolean register;
    private final boolean autoRegister;
    private final String username;
    private final String clearTextPassword;
    private final String firstName;
    private final String lastName;
    private final String regKey;
    private final LoginRequestMessage uiRequest;
    /**
     * Starts as the current authority peer, or the peer that sent a forcing message. connectCPC
     * replaces it before any request is sent.
     */
    private RemotePeer cpcPeer;
    /**
     * Non-null only for a forced attempt. doWork then handles this message as the login reply and
     * sends no login request.
     */
    private final CPCLoginResponseMessage cpcForceLoginResponse; // Used when receiving msg from CPC, forcing auth.
    /**
     * Bounds connectCPC, each blocking request, the config send and every wait on a config-update
     * future in this attempt.
     */
    private final long waitTimeMillis;
    private final ICode42CryptoFallback cryptoFallback = DependencyInjectionBridge.getDependency(ICode42CryptoFallback.class);

    /**
     * Collects errors from every stage of the attempt. The success checks in doWork and syncConfig
     * read it, and finish sends it to the UI or broadcasts it.
     */
    private final LoginResponseMessage uiResponse = new LoginResponseMessage();
    /**
     * Cleared when the social-network update in doWork shows a different authority GUID. That
     * skips PeerReadyEvent and the config response, and for an HTTP UI request it holds back the
     * login response.
     */
    private boolean cpcStillConnected = true; // we'll be dropped and reconnect once when a previous CPC adopts us

    /**
     * Null means no auto registration is pending. Otherwise the Stopwatch reset by the last
     * autoRegister call makes further calls within 30 seconds return early.
     */
    private static final AtomicReference<Stopwatch> lastAutoRegister = new AtomicReference<Stopwatch>(null);
    /**
     * Serializes authorization. doWork holds it for the whole exchange with the authority, while
     * run, runAsync and waitForInprogress wait up to 60 seconds for it.
     */
    private static final ReentrantLock inprogress = new ReentrantLock();
    /**
     * Numbers the worker threads AUTH-1, AUTH-2 and so on, starting at 1.
     */
    private static final AtomicInteger threadCount = new AtomicInteger(1);
    /**
     * Package-visible so the two-second sleep in connectCPC can be swapped out.
     */
    static ThreadUtils threadUtils = new ThreadUtils();
    /**
     * Receives one AuthorizationCompletedEvent at the end of every attempt, successful or not.
     */
    static final TestBus testBus = new TestBus();

    /**
     * Latches handed out by getLatch. They are counted down only when doWork reaches its last step
     * after a successful login. An attempt that returns earlier leaves them for a later attempt.
     */
    private static final List<CountDownLatch> latches = Collections.synchronizedList(new ArrayList<CountDownLatch>());

    /**
     * Static so it survives from one worker to the next. It is set when a login response to an
     * HTTP UI request is held back because the authority changed. The next attempt without a UI
     * request broadcasts its own response and clears it.
     */
    private static final AtomicBoolean waitForReauthorizeToSendLoginResponse = new AtomicBoolean(false);

    /**
     * Creates every auth-rules and login request. setBlockingRequesterFactory can swap it for all
     * later workers.
     */
    private static BlockingRequesterFactory blockingRequesterFactory = new BlockingRequesterFactory();

    /**
     * Builds a login, registration or reauthorization worker. The manual flag only marks a
     * registration, and a blank password makes the attempt automatic. Example: manual true,
     * password "p", no request message, username "a" and regKey "k" give register true,
     * autoAuthorize false and autoRegister true.
     */
    private Authorizer(final boolean manual, final String username, final String clearTextPassword, final String regKey, final String firstName, final String lastName, final LoginRequestMessage requestMessage, final CPService app, final long waitTimeMillis) {
        super("AUTH-" + Integer.toString(threadCount.getAndIncrement()));

        this.autoAuthorize = StringUtils.isBlank(clearTextPassword);
        this.username = username;
        this.clearTextPassword = clearTextPassword;
        this.uiRequest = requestMessage;
        this.register = manual && StringUtils.isNotBlank(clearTextPassword);
        this.firstName = firstName;
        this.lastName = lastName;
        this.regKey = regKey;
        // Only the starting peer; doWork replaces it with the result of connectCPC.
        this.cpcPeer = app.getPeer().getCPC();
        this.waitTimeMillis = waitTimeMillis;

        // FORCE LOGIN
        this.cpcForceLoginResponse = null;

        // IS AUTO REGISTER
        this.autoRegister = (this.uiRequest == null && this.register && StringUtils.isNotBlank(this.clearTextPassword)
                && StringUtils.isNotBlank(this.username) && StringUtils.isNotBlank(this.regKey));
    }

    /**
     * Builds a worker for a login response the authority pushed without a request. The username is
     * looked up by the message's user id, first in the message's own social network and otherwise
     * in the local model. The attempt always counts as automatic.
     */
    private Authorizer(final CPCLoginResponseMessage msg) {
        super("AUTH-" + Integer.toString(threadCount.getAndIncrement()));
        this.autoAuthorize = true;

        final int userId = msg.getUserId();
        final CPCSocialNetworkChangedMessage social = msg.getSocial();
        if (social != null) {
            this.username = social.getUser(userId).getUsername();
        } else {
            this.username = app.getModel().getSocial().getUser(userId).getUsername();
        }
        this.clearTextPassword = null;
        this.uiRequest = null;
        this.register = false;
        this.firstName = null;
        this.lastName = null;
        this.regKey = null;
        // The worker starts from the peer that delivered the forcing message until connectCPC
        // replaces it.
        this.cpcPeer = msg.getRemotePeer();

        // FORCE LOGIN
        this.cpcForceLoginResponse = msg;
        this.autoRegister = false;
        // Always the property value, even in reauthorize mode, because this constructor is not
        // reached through the static authorize that picks the wait time.
        this.waitTimeMillis = PeerController.Properties.WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN.getValue();
    }

    /**
     * Must run before any other static method; every entry point reads the app through this field.
     */
    public static void setApp(final CPService app) {
        Authorizer.app = app;
    }

    /**
     * Affects only workers that create requests after the call, since each request is created from
     * the current factory.
     */
    public static void setBlockingRequesterFactory(BlockingRequesterFactory factory) {
        blockingRequesterFactory = factory;
    }

    /**
     * Entry point for a UI login or registration. The request message travels with the worker, so
     * finish can answer the same session and read its SSO token.
     */
    public static CPErrors.Error authorize(final LoginRequestMessage msg) {
        return authorize(msg.getUsername(), msg.getPassword(), msg, msg.isRegister(),
                         msg.getFirstName(), msg.getLastName(), msg.getRegistrationKey());
    }

    /**
     * Hands the caller a latch that is released after the next successful authorization. With
     * waitForInprogress, it first waits up to 60 seconds for a running attempt to release the
     * lock, and only then registers the latch.
     */
    public static CountDownLatch getLatch(final boolean waitForInprogress) {
        if (waitForInprogress) {
            waitForInprogress();
        }

        CountDownLatch latch = new CountDownLatch(1);
        latches.add(latch);
        return latch;
    }

    /**
     * Takes the lock and releases it at once, so it returns as soon as no attempt holds the lock,
     * or after 60 seconds. Interruption ends the wait and restores the thread's interrupt flag.
     */
    private static void waitForInprogress() {
        try {
            boolean locked = inprogress.tryLock(60L, TimeUnit.SECONDS);
            if (locked) {
                inprogress.unlock();
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts an automatic reauthorization for the current user, with no password. It does nothing
     * unless the model is in reauthorize mode. A blank username or a blank authority address
     * deauthorizes with INVALID_MODEL instead of starting a worker.
     */
    public static void reauthorize() {
        if (!app.getModel().isReauthorize()) {
            log.info("REAUTH - SKIP reauthorize");
            return;
        }

        final User user = app.getMyUser();
        final String username = (user != null ? user.getUsername() : null);

        log.info("REAUTH - username={}", username);

        if (StringUtils.isBlank(username)) {
            log.warn("REAUTH - Unable to reauth user, missing username. Deauthorizing!");
            app.deauthorize(CPErrors.Reauthorize.INVALID_MODEL, "Attempt to authorize without an username.");
            return;
        }

        final Computer cpc = app.getCPC();
        if (StringUtils.isBlank(cpc.getAddress())) {
            log.warn("REAUTH - Unable to reauth user, missing cpc address. Deauthorizing!");
            app.deauthorize(CPErrors.Reauthorize.INVALID_MODEL, "Attempt to authorize without a cpc address.");
            return;
        }

        authorize(username, null, null, false, null, null, null);
    }

    /**
     * Starts a worker for a response pushed by the authority. None of the checks in authorize are
     * applied, and the call returns at once.
     */
    static void forceAuthorize(final CPCLoginResponseMessage msg) {
        log.info("FORCE AUTH");
        final Authorizer loginWorker = new Authorizer(msg);
        loginWorker.start();
    }

    /**
     * Same test as autoRegister performs, without logging why it fails.
     */
    public static boolean isAutoRegister() {
        return isAutoRegister(false);
    }

    /**
     * Auto registration applies only when the device is not authenticated and has never been
     * authorized (last authorized time 0). The local user must have a username, and the configured
     * authority location must supply both a password and a registration key. Example:
     * authenticated false, username "a", both values set and lastAuthTime 0 give true; any earlier
     * authorization makes lastAuthTime nonzero and gives false.
     */
    private static boolean isAutoRegister(final boolean logMissingInfo) {
        final ServiceModel model = app.getModel();
        final ServiceConfig config = app.getConfig();

        final boolean key = model.isAuthenticated();
        final String username = model.getSocial().getMyUser().getUsername();
        final boolean usernameProvided = StringUtils.isNotBlank(username);
        final AuthorityLocation auth = config.servicePeer.authority.getValue();
        final boolean passwordProvided = StringUtils.isNotBlank(auth.getPassword());
        final boolean registrationKeyProvided = StringUtils.isNotBlank(auth.getRegistrationKey());
        final long lastAuthTime = model.getAppState().getLastAuthorizedTime();

        final boolean autoRegister = !key && usernameProvided && passwordProvided && registrationKeyProvided && lastAuthTime == 0;
        if (logMissingInfo && !autoRegister) {
            // The password is logged only as a boolean; the registration key is logged as its
            // value.
            log.info("  SKIP AutoRegister, not necessary or available  (authenticated={}, username={}, password={}, registrationKey={}, lastAuthTime={}).",
                     key, username, passwordProvided, auth.getRegistrationKey(), lastAuthTime);
        }

        return autoRegister;
    }

    /**
     * Clears the 30-second guard, so the next autoRegister call is not skipped.
     */
    @VisibleForTesting
    public static void resetLastAutoRegister() {
        lastAutoRegister.set(null);
    }

    /**
     * Starts a registration with the password and registration key from the authority config, at
     * most once per 30 seconds. Example: a call 10 seconds after the last one sees less than 30000
     * ms elapsed and returns. finish clears the guard when that attempt ends with REATTEMPT_LOGIN,
     * so the next call proceeds.
     */
    public static void autoRegister() {
        log.info("AUTO REGISTER");

        final Stopwatch lastAutoRegisterSw = lastAutoRegister.get();
        if (lastAutoRegisterSw != null && lastAutoRegisterSw.getElapsed() < 30000) {
            log.info("  SKIP AutoRegister, already attempting to auto register.");
            return;
        }

        if (!isAutoRegister(true)) {
            return;
        }

        final AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
        // compareAndSet creates the Stopwatch only for the first attempt; reset restarts the
        // 30-second window on every attempt.
        lastAutoRegister.compareAndSet(null, new Stopwatch());
        lastAutoRegister.get().reset();

        final String username = app.getModel().getSocial().getMyUser().getUsername();
        final String clearTextPassword = auth.getPassword();
        final String regKey = auth.getRegistrationKey();
        log.info("  AutoRegister based on authority config (username={}, password=****, regKey={}).", username, regKey);

        // No request message plus register true lets the worker count as an auto registration,
        // since username, password and key were all checked as non-blank above.
        authorize(username, clearTextPassword, null, true, null, null, regKey);
    }

    /**
     * Checks the arguments, picks the wait time and starts a worker thread. It returns an error
     * only for input rejected here. Null means a worker was started, and its result reaches the UI
     * later through finish.
     */
    private static CPErrors.Error authorize(final String username, final String clearTextPassword,
                                   final LoginRequestMessage requestMessage, boolean register,
                                   String firstName, String lastName, final String registrationKey) {

        final long waitTimeMillis;
        // Example: in reauthorize mode every wait in the attempt is 120000 ms; otherwise it is the
        // property value.
        if (!app.getModel().isReauthorize()) {
            waitTimeMillis = PeerController.Properties.WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN.getValue();
        } else {
            waitTimeMillis = REAUTH_WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN;
        }

        // Only the presence of a password is logged, never its value.
        final Object[] params = new Object[] { "username=" + username, "passwordExists=" + StringUtils.isNotBlank(clearTextPassword),
                "requestMessage=" + requestMessage, "register=" + register, "firstName=" + firstName, "lastName=" + lastName,
                "registrationKey=" + registrationKey, "waitTimeMillis=" + waitTimeMillis };
        // Logged as REGISTER for a registration, LOGIN for a password login, and REAUTH when there
        // is no password.
        if (register) {
            log.info("REGISTER", params);
        } else if (StringUtils.isNotBlank(clearTextPassword)) {
            log.info("LOGIN", params);
        } else {
            log.info("REAUTH", params);
        }

        CPErrors.Error error = null;
        try {
            // A missing username also deauthorizes with INVALID_MODEL, the same as in reauthorize.
            if (StringUtils.isBlank(username)) {
                final DebugException e = new DebugException("Unable to auth user, missing username. Deauthorizing! ", params);
                log.warn(e.getMessage(), e);
                app.deauthorize(CPErrors.Reauthorize.INVALID_MODEL, "Attempt to authorize without an username.");
                error = new CPErrors.Error(CPErrors.Global.SYSTEM);
                return error;
            }

            if (register) {
                // Without a registration key the attempt goes on as a plain login. The password
                // check below still runs because this block was entered as a registration.
                if (StringUtils.isBlank(registrationKey)) {
                    register = false;
                }

                if (StringUtils.isBlank(clearTextPassword)) {
                    final DebugException e = new DebugException("Unable to register, missing password. ", params);
                    log.warn(e.getMessage(), e);
                    error = new CPErrors.Error(CPErrors.Global.SYSTEM);
                    return error;
                }

                // Uses the register flag as it may have been cleared above, so it matches the
                // autoRegister value the worker computes for itself.
                final boolean autoRegister = requestMessage == null && register && StringUtils.isNotBlank(clearTextPassword)
                        && StringUtils.isNotBlank(username) && StringUtils.isNotBlank(registrationKey);
                // The deferred marker is allowed only for auto registration. Example: a UI request
                // with password "${deferred}" is rejected here, while the same password from
                // autoRegister, with a username and registration key, passes.
                if (Objects.equals("${deferred}", clearTextPassword) && !autoRegister) {
                    final DebugException e = new DebugException("Unable to register, password may not be ${deferred}.", params);
                    log.warn(e.getMessage(), e);
                    error = new CPErrors.Error(CPErrors.Global.SYSTEM);
                    return error;
                }
            }

            // register is passed as the manual flag. The worker derives its own register,
            // autoAuthorize and autoRegister values from it and from the password.
            final Authorizer loginWorker = new Authorizer(register, username, clearTextPassword, registrationKey, firstName, lastName, requestMessage, app, waitTimeMillis);
            loginWorker.start();
        } finally {
            // Logs whichever error an early return set; a started worker leaves error null.
            if (error != null) {
                log.info(error.toString());
            }
        }

        return null;
    }

    /**
     * Connects to the authority within waitTimeMillis and stores the peer. On failure it records
     * why in uiResponse and returns false. The reason is the disconnect error kept for the
     * authority, or UPGRADING when a manual attempt hit CPC_VERSION_NEW and an upgrade has started
     * within two seconds. CPC_UNAVAILABLE with the address is used when no error was kept.
     */
    private boolean connectCPC() {
        this.cpcPeer = app.getPeer().connectCPC(true, waitTimeMillis);
        logCPCAddress();

        if (this.cpcPeer == null) {
            CPErrors.Error error = app.getPeer().getDisconnectedError(app.getCPC().getGuid(), app.getCPC().getFullAddress());
            if (error != null) {
                // Only manual attempts pause for an upgrade; automatic ones record the version
                // error right away.
                if (!autoAuthorize && (CPErrors.Login.CPC_VERSION_NEW).equals(error.getId())) {
                    log.debug("OLD VERSION, delaying 2 seconds...");
                    threadUtils.sleep(2000);
                    if (app.isUpgrading()) {
                        log.debug("Upgrades found.");
                        uiResponse.addError(CPErrors.Global.UPGRADING);
                        return false;
                    }
                }
                log.debug("Unable to login/register, disconnect error={}", error);
            } else { // ERROR: Unable to connect to CPC.
                log.debug("Unable to login/register, failed to connect to CPC.");
                error = new CPErrors.Error(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            }
            uiResponse.addError(error);
            return false;
        }
        return true;
    }

    /**
     * Resolves the authority's primary address through DNS only to log it. Resolution failures are
     * logged and never stop the attempt.
     */
    private void logCPCAddress() {
        final RemotePeer cpc = app.getPeer().getCPC();
        if (cpc != null) {
            final PeerLocation loc = cpc.getPrimaryLocation();
            if (loc != null) {
                try {
                    final InetAddress inetAddr = InetAddress.getByName(loc.getAddress());
                    log.info("Authority address: {}", inetAddr);
                } catch (final Exception e) {
                    // An unknown host is logged briefly; any other failure is logged together with
                    // its stack trace.
                    if (e instanceof UnknownHostException) {
                        log.warn("UnknownHostException getting authority address={}", loc.getAddress());
                    } else {
                        final DebugException d = new DebugException("Problem getting authority address="
                                + loc.getAddress() + ", " + e, e);
                        log.warn(d.getMessage(), d);
                    }
                }
            }
        }
    }

    /**
     * Runs one attempt on the worker thread. The connect happens before the lock is taken; the
     * rules request, login, reply handling and latch release all run under the lock. The outer
     * finally releases the lock and stops the worker on every return. Errors are left in
     * uiResponse for finish.
     */
    @Override
    protected void doWork() throws Exception {
        log.info("*** START *** with {}", this);

        final boolean connected = connectCPC();
        if (!connected) {
            log.info("Unable to authorize, cannot connect to the authority");
            uiResponse.addError(CPErrors.Global.CPC_UNAVAILABLE);
            stop();
            return;
        }

        // Waits up to 30 seconds for another attempt to finish. If the lock is still held, this
        // attempt fails with SYSTEM and sends nothing to the authority.
        final boolean locked = inprogress.tryLock(30L, TimeUnit.SECONDS);
        if (!locked) {
            log.info("Another auth is already in progress.");
            uiResponse.addError(CPErrors.Global.SYSTEM);
            stop();
            return;
        }

        try {
            log.info("Beginning authorization with {}", this);

            // Here the marker matches regardless of case; the static authorize compares it
            // exactly.
            final boolean deferred = StringUtils.isNotBlank(clearTextPassword)
                    && clearTextPassword.equalsIgnoreCase("${deferred}");

            // Manual attempts always fetch fresh rules. An automatic attempt fetches them only
            // while the device is not authorized. With cached rules it sends no request, rules
            // stays null, and the deferred check and the store of rules further down are skipped.
            AuthorizeRules rules = null;
            if (!autoAuthorize || (getAuthRules() == null)) {
                final CPCAuthRulesRequestMessage cpcRequest = new CPCAuthRulesRequestMessage(!register, username, regKey);
                log.info("Getting auth rules. {}", cpcRequest);

                final BlockingRequester<CPCAuthRulesRequestMessage, CPCAuthRulesResponseMessage> requester = blockingRequesterFactory.create(cpcPeer, cpcRequest, MessageHandlingTelemeter.noOpTelemeter()).setWaitTime(waitTimeMillis);
                final CPCAuthRulesResponseMessage resp = requester.sendAndBlock();

                // handleResponse turns a null reply into CPC_UNAVAILABLE and an unsuccessful one
                // into its errors. A null reply also pushes the next reauthorization out by a
                // random interval.
                handleResponse(resp);
                if (resp == null) {
                    setReauthorizeInterval("Received unexpected " + requester.getResult() + " error from CPCAuthRulesRequestMessage request.");
                }

                if ((resp == null) || !uiResponse.isSuccess()) {
                    return;
                }
                // A manual attempt that gets this far always has rules, which getAuthorizePassword
                // needs for the salt.
                rules = resp.getRules();

                log.info(rules.toString());
            }

            // The authority can refuse deferred passwords. An auto registration using
            // "${deferred}" then fails with AUTO_REGISTER_REQUIRES_REMOTE_DIRECTORY before any key
            // is made.
            if (rules != null && !rules.isDeferredAllowed() && autoRegister && deferred) {
                log.error("Cannot auto-register as {}; server has told us that is not allowed.", username);
                uiResponse.addError(CPErrors.Login.AUTO_REGISTER_REQUIRES_REMOTE_DIRECTORY);
                return;
            }

            // A manual registration with a real password needs a username that passes EmailRule
            // and a password that passes the authority's rules. Auto registrations and deferred
            // passwords skip both checks.
            if (!autoAuthorize && register) {
                if (StringUtils.isBlank(clearTextPassword)) {
                    uiResponse.addError(CPErrors.Global.SYSTEM);
                    return;
                }

                if (!autoRegister && !deferred) {
                    if (!EmailRule.isValidEmail(username)) {
                        final CPErrors.Login error = CPErrors.Login.USERNAME_IS_AN_EMAIL;
                        uiResponse.addError(error);
                        return;
                    }

                    final boolean validPass = CPValidation.isValidPassword(clearTextPassword, rules);
                    if (!validPass) {
                        uiResponse.addError(CPErrors.Login.INVALID_PASSWORD);
                        return;
                    }
                }
            }

            // Set only on the manual path and passed to app.authorize at the end. Automatic
            // attempts leave it null.
            String passwordHashv1 = null;

            final IdentityInfo identity = DependencyInjectionBridge.getDependency(IdentityInfo.class);
            final IServiceModel model = DependencyInjectionBridge.getDependency(IServiceModel.class);
            final SocialNetworkModel network = model.getSocialNetworkModel();
            final ServiceConfig config = DependencyInjectionBridge.getDependency(IServiceConfig.class).getConfig();
            // The stored login key is sent with both kinds of login. An automatic attempt cannot
            // proceed without it.
            final IArchiveKey loginKey = DependencyInjectionBridge.getDependency(KeyStorage.class).getLoginKey();
            final PeerService peerService = DependencyInjectionBridge.getDependency(PeerService.class);

            CPCResponseMessage msg;
            CPCLoginMessage request = null;
            // For a forced attempt the pushed response is handled as the reply, so the whole
            // request block below is skipped and request stays null.
            msg = cpcForceLoginResponse;

            // The device GUID before this attempt. It is sent in the login and used in the
            // reassignment and duplicate-GUID log lines.
            final long oldGuid = identity.getGuid();
            if (msg == null) {
                final Computer c = network.getComputer(oldGuid);
                // The local computer entry for the current GUID must exist; a missing one ends the
                // attempt with NullPointerException.
                Objects.requireNonNull(c);
                final int port = peerService.getPeerLayer().getPortForLoginMessage();
                final String address = peerService.getLocalAddress();
                final OrgType orgType = config.orgType.get();
                final Long ourConfigDate = config.configDateMs.getValue();
                final long ourSocialNetworkDate = network.getSocialNetworkDate();

                final boolean fipsMode = DependencyInjectionBridge.getDependency(CryptoConfigurator.class).isFips();

                // A manual login or registration creates a new V1 data key and encrypts it with
                // the password, or with a random password when deferred. It sends the key, its
                // encrypted form, its checksum and the hashed password in the login message.
                if (!autoAuthorize) {
                    // MANUAL
                    final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
                    final IArchiveKeyFactory keyFactory = factory.createArchiveKeyFactory();
                    final IArchiveKey dataKey = keyFactory.createWithoutMetadata();

                    // A deferred password encrypts the data key with a generated password.
                    final String dataKeyPassword = deferred ? PasswordUtil.generatePassword() : clearTextPassword;

                    final IArchiveKeyEncryptor encryptor = factory.createPasswordBasedArchiveKeyEncryptor(cryptoFallback, dataKeyPassword);
                    final IEncryptedArchiveKey secureDataKey = encryptor.encrypt(dataKey);
                    final SecurityKeyType securityKeyType = SecurityKeyType.fromKeys(dataKey, secureDataKey);
                    // Gives the deferred marker for a deferred auto registration and a salted or
                    // unsalted hash otherwise; the clear password itself is never put in the
                    // message.
                    passwordHashv1 = getAuthorizePassword(clearTextPassword, rules, deferred);

                    final IDigestValue checksum = dataKey.getHash();

                    // Only a UI request can carry an SSO token; auto registration sends null.
                    final String ssoAuthToken = uiRequest != null ? uiRequest.getSsoAuthToken() : null;

                    log.info("KEYS:: Sending to authority for login/register: {}",
                             new ArchiveDataKeys(securityKeyType, dataKey, secureDataKey, null));

                    final CPCLoginMessage.Builder loginMsgBuilder = new CPCLoginMessage.Builder(CPCLoginMessage.LoginType.MANUAL);
                    loginMsgBuilder.username(this.username);
                    loginMsgBuilder.password(passwordHashv1);
                    loginMsgBuilder.guid(oldGuid);
                    loginMsgBuilder.appCode("CPS");
                    loginMsgBuilder.register(this.register);
                    loginMsgBuilder.firstName(this.firstName);
                    loginMsgBuilder.lastName(this.lastName);
                    loginMsgBuilder.registrationKey(this.regKey);
                    loginMsgBuilder.computerName(c.getName());
                    loginMsgBuilder.computerSerialNumber(c.getSerialNumber());
                    loginMsgBuilder.adddress(address);
                    loginMsgBuilder.port(port);
                    loginMsgBuilder.orgType(orgType);
                    loginMsgBuilder.computerType(ComputerType.COMPUTER);
                    loginMsgBuilder.dataKey(dataKey);
                    loginMsgBuilder.secureDataKey(secureDataKey);
                    loginMsgBuilder.securityKeyType(securityKeyType);
                    loginMsgBuilder.dataKeyChecksum(checksum);
                    loginMsgBuilder.productVersion(CPVersion.getProductVersion());
                    loginMsgBuilder.configDate(ourConfigDate);
                    loginMsgBuilder.socialNetworkDate(ourSocialNetworkDate);
                    loginMsgBuilder.ssoAuthToken(ssoAuthToken);
                    loginMsgBuilder.loginKey(loginKey);
                    // Each login message uses a new value of the duplicate-GUID counter,
                    // incremented through the client runtime.
                    loginMsgBuilder.duplicateGuidDetectionCounter(getNextValueOfDuplicateGuidCounter());
                    loginMsgBuilder.guidGenerated(identity.isGenerated());
                    loginMsgBuilder.securityMode(fipsMode ? CoreStructure.SecurityMode.FIPS
                                                                  : CoreStructure.SecurityMode.NOT_SPECIFIED);
                    request = loginMsgBuilder.build();
                } else {
                    // AUTO
                    if (loginKey == null || loginKey.getLength() == 0) {
                        // Without a stored login key an automatic attempt cannot authenticate. It
                        // ends here without sending anything and without adding an error.
                        return;
                    }

                    final Long authDate = identity.getAuthDate();

                    final CPCLoginMessage.Builder loginMsgBuilder = new CPCLoginMessage.Builder(CPCLoginMessage.LoginType.AUTO);

                    // Only an already authorized device reports the checksum and type of the data
                    // key it holds. A missing data key sends a null checksum.
                    if (model.isAuthorized()) {
                        final ArchiveDataKeys keys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());
                        final IArchiveKey dataKey = keys.getDataKey();
                        final IDigestValue checksum = (dataKey != null ? dataKey.getHash() : null);
                        final SecurityKeyType securityKeyType = keys.getSecurityKeyType();

                        loginMsgBuilder.dataKeyChecksum(checksum);
                        loginMsgBuilder.securityKeyType(securityKeyType);

                        log.info("KEYS:: Sending to authority for reauthorize: securityKeyType={}, dataKeyChecksum={}",
                                 securityKeyType, checksum);
                    }

                    loginMsgBuilder.username(this.username);
                    loginMsgBuilder.loginKey(loginKey);
                    loginMsgBuilder.guid(oldGuid);
                    loginMsgBuilder.appCode("CPS");
                    loginMsgBuilder.computerName(c.getName());
                    loginMsgBuilder.computerSerialNumber(c.getSerialNumber());
                    loginMsgBuilder.adddress(address);
                    loginMsgBuilder.port(port);
                    loginMsgBuilder.orgType(orgType);
                    loginMsgBuilder.computerType(ComputerType.COMPUTER);
                    loginMsgBuilder.authDate(authDate);
                    loginMsgBuilder.productVersion(CPVersion.getProductVersion());
                    loginMsgBuilder.configDate(ourConfigDate);
                    loginMsgBuilder.socialNetworkDate(ourSocialNetworkDate);
                    loginMsgBuilder.duplicateGuidDetectionCounter(getNextValueOfDuplicateGuidCounter());
                    loginMsgBuilder.guidGenerated(identity.isGenerated());
                    loginMsgBuilder.securityMode(fipsMode ? CoreStructure.SecurityMode.FIPS
                                                                  : CoreStructure.SecurityMode.NOT_SPECIFIED);
                    request = loginMsgBuilder.build();
                }

                // Add to properties.
                final TransportKeyRepository transportKeyRepository = DependencyInjectionBridge
                        .getDependency(TransportKeyRepository.class);
                // Both paths send the transport public key and the operating system properties.
                // When the tamper detection service reports a failure, its text goes out too, as
                // the tamperDetection_failure property.
                request.setTransportPublicKey(new X509PublicKey(transportKeyRepository.get().getPublic()));
                request.setProperties(getOsInformationProperties());
                final TamperDetectionService tamperDetectionService = DependencyInjectionBridge
                        .getDependency(TamperDetectionService.class);
                final String failure = tamperDetectionService.getFailure();
                if (StringUtils.isNotBlank(failure)) {
                    request.getProperties().setProperty("tamperDetection_failure", failure);
                }

                log.info(request.toString());
                final BlockingRequester<CPCLoginMessage, CPCLoginResponseMessage> requester = blockingRequesterFactory.create(cpcPeer, request, MessageHandlingTelemeter.noOpTelemeter()).setWaitTime(waitTimeMillis);
                // Blocks for up to waitTimeMillis. A null result means no reply arrived, and the
                // next reauthorization is pushed out by a random interval.
                msg = requester.sendAndBlock();

                handleResponse(msg);
                if (msg == null) {
                    setReauthorizeInterval("Received " + requester.getResult() + " result from CPCLoginMessage request.");
                    return;
                }

                // The tamper failure is marked as reported only after the authority has replied.
                tamperDetectionService.markAsReported();
                log.info(msg.toString());
            }

            // From here a sent request's reply and a forced response are handled alike. For a sent
            // request, handleResponse has already copied an unsuccessful reply's errors into
            // uiResponse.
            final CPCLoginResponseMessage responseMsg = (CPCLoginResponseMessage) msg;
            final Set<Enum<?>> errors = responseMsg.errorSet();

            // A successful reply must carry a license. Otherwise this throws IllegalStateException
            // out of doWork.
            Preconditions.checkState(!responseMsg.isSuccess() || responseMsg.getLicense() != null);

            // BLOCKED REGISTRATION
            if (errors.contains(CPErrors.Login.BLOCKED_REGISTRATION)) {
                // The error checks run in a fixed order and the first match ends the attempt.
                // TOO_BUSY and CLIENTS_BLOCKED also set a random reauthorize interval.
                log.warn("Unable to register, cpc blocked registration.");
                return;
            }

            // TOO_BUSY
            if (errors.contains(CPErrors.Login.TOO_BUSY)) {
                setReauthorizeInterval("Server too busy during login.");
                return;
            }

            // DEFERRED_PASSWORD_REQUIRES_EXISTING_USER
            if (errors.contains(CPErrors.Login.DEFERRED_PASSWORD_REQUIRES_EXISTING_USER)) {
                // Log a configuration error
                final DebugException e = new DebugException(
                        "*** CONFIGURATION ERROR ***  Using a deferred password requires an existing user! config.servicePeerConfig.authority.password=${deferred}");
                log.error("*** CONFIGURATION ERROR ***  Using a deferred password requires an existing user!", e);
                return;
            }

            // CLIENTS_BLOCKED
            if (errors.contains(CPErrors.Login.CLIENTS_BLOCKED)) {
                setReauthorizeInterval("Unable to reauthorize, cpc blocked auto reauthorization until DB reload.");
                return;
            }

            // Only an auto registration saves its key. The deauthorizations below reset the
            // config, and the key is written back afterwards.
            String regKey = null;
            if (autoRegister) {
                regKey = config.servicePeer.authority.getValue().getRegistrationKey();
            }

            // REAUTHORIZE TYPE ERRORS
            final CPErrors.Reauthorize reauthError = CPErrors.Error.getReauthorizeError(errors);
            // Any reauthorize-type error deauthorizes. If the authority sent a new GUID, the
            // device takes that GUID and the UI is told through REATTEMPT_LOGIN to log in again;
            // without one the device is simply deauthorized.
            if (reauthError != null) {
                if (responseMsg.getNewGuid() != null) {
                    log.info("REASSIGN IDENTITY from {} to {}", oldGuid, responseMsg.getNewGuid());
                    app.deauthorizeWithGuid(responseMsg.getNewGuid(), false, reauthError,
                                            "Failed to reauthorize, " + reauthError.toString());

                    // restore our reg key after the above deauth resets the config
                    if (regKey != null) {
                        config.servicePeer.authority.getValue().setRegistrationKey(regKey);
                    }

                    uiResponse.clearErrors();
                    uiResponse.addError(CPErrors.Login.REATTEMPT_LOGIN);
                } else {
                    app.deauthorize(reauthError, "Failed to reauthorize, " + reauthError.toString());
                }
                log.warn("Unable to reauthorize, invalid reauthorization. Might be hitting wrong server. DEAUTHORIZED!");
                return;
            }

            // DUPLICATE_GUID
            if (errors.contains(CPErrors.Login.DUPLICATE_GUID)) {
                // Takes a fresh GUID and asks for a new login. For an auto registration, finish
                // then sees REATTEMPT_LOGIN, clears the 30-second guard and registers again under
                // the new GUID.
                app.deauthorizeWithNewGuid(true, null, CPErrors.Login.DUPLICATE_GUID.name() + " NEW");

                // restore our reg key after the above deauth resets the config
                if (regKey != null) {
                    config.servicePeer.authority.getValue().setRegistrationKey(regKey);
                }

                uiResponse.clearErrors();
                uiResponse.addError(CPErrors.Login.REATTEMPT_LOGIN);
                log.info("Duplicate GUID. Get a new GUID and reattempt CPC login. oldGuid={}, newGuid={}", oldGuid, identity.getGuid());
                return;
            }

            // SLAVE_CLUSTER
            if (errors.contains(CPErrors.Login.SLAVE_CLUSTER)) {
                // The reply names the master cluster's address, and the UI receives SLAVE_CLUSTER
                // with that address in its properties. Without an address the checks go on.
                final String masterPrimaryAddress = responseMsg.getProperty("cpc.masterHostPort");
                if (StringUtils.isNotBlank(masterPrimaryAddress)) {
                    uiResponse.clearErrors();
                    uiResponse.addError(new CPErrors.Error(CPErrors.Login.SLAVE_CLUSTER));
                    uiResponse.getProperties().setProperty("cpc.masterHostPort", masterPrimaryAddress);
                    log.info("Connected to Slave cluster. Reattempt CPC login to masterPrimaryAddress={}", masterPrimaryAddress);
                    return;
                }
            }

            // A successful reply whose social network fails validation ends with SYSTEM before
            // anything from it is applied.
            if (responseMsg.isSuccess() && !PeerController.validateSocialNetwork(responseMsg.getSocial(), Optional.empty())) {
                uiResponse.addError(CPErrors.Global.SYSTEM);
                return;
            }

            // SUCCESS
            if (!responseMsg.isSuccess()) {
                // An unsuccessful reply ends here; any errors of a sent request's reply are
                // already in uiResponse.
                return;
            }

            boolean configChanged = false;
            final Properties cpcProps = responseMsg.getProperties();

            // check for new guid on login due to reassign - if so, clear some settings
            final boolean isReplacingDevice = responseMsg.getNewGuid() != null;

            // Every step of applying a successful login sits in this try, and any exception ends
            // the attempt in the catch below.
            try {
                // The keys come from the reply unless a reassignment keeps the ones already held.
                ArchiveDataKeys newKeys = ArchiveDataKeys.fromLoginResponse(responseMsg);
                log.info("KEYS:: Received from authority: {}", newKeys);

                // A new GUID in a successful reply means the device takes over another device's
                // identity. It is deauthorized under that GUID, and the device replacement is
                // marked in progress, which syncConfig reads as adopting.
                if (isReplacingDevice) {
                    /*
                     * We should now be associated with the replaced device's computer id
                     */
                    log.info("REASSIGN IDENTITY from {} to {}.", oldGuid, responseMsg.getNewGuid());

                    if (responseMsg.isKeepDataKeyThroughReassign()) {
                        // keep our existing data keys through the reassign
                        newKeys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());
                    }

                    app.deauthorizeWithGuid(responseMsg.getNewGuid(), false, null,
                                            "REASSIGN IDENTITY from " + oldGuid + " to " + responseMsg.getNewGuid() + ".");

                    model.getReplaceDeviceModel().setInProgress(true);
                    model.save();
                }

                final ISession cpcSession = cpcPeer.getSession();
                if (cpcSession != null) {
                    log.info("CPC session is LOGGED_IN");
                    cpcSession.setLoggedIn(true);
                }
                // A device being replaced skips the config sync and the settings fetch.
                // requireAuthorized is true only for automatic attempts.
                if (!isReplacingDevice) {
                    syncConfig(responseMsg, autoAuthorize);
                }

                // We have successfully synced our Social Network and Configuration.
                app.authorizeServiceManager();

                if (!isReplacingDevice) {
                    // Once the service manager has been authorized, we can fetch additional settings
                    // from the authority.

                    try {
                        // A failed settings fetch does not fail an automatic attempt, which goes
                        // on with the current settings. A manual attempt rethrows into the catch
                        // below, which deauthorizes.
                        app.getSettingsManager().retrieveSettingsFromAuthority();
                    } catch (SettingsNotAvailableException e) {
                        // For "auto" re-authorizations, we can still log in.  We will know the settings are
                        // out of date, and will update them later.
                        if (autoAuthorize) {
                            log.warn("Unable to retrieve settings from authority.  Using current settings.");
                        } else {
                            throw e;
                        }
                    }
                }

                // Applying the social network can change which authority the device belongs to.
                // Comparing the authority GUID before and after the update detects that.
                final CPCSocialNetworkChangedMessage socialMsg = responseMsg.getSocial();
                if (socialMsg != null) {
                    final long oldCpcGuid = network.getCPC().getGuid();
                    app.updateSocialNetwork(responseMsg.getUserId(), Long.valueOf(socialMsg.getSocialNetworkDate()),
                                            socialMsg.getUsers(), socialMsg.getComputers(), socialMsg.getTargetComputerUsages(),
                                            socialMsg.getBackupSetIdPlanUids(), socialMsg.getPlanUidDestinationIds(), socialMsg.isReset(), false);
                    final long newCpcGuid = network.getCPC().getGuid();
                    if (oldCpcGuid != newCpcGuid) {
                        // a new authority has adopted us; this connection will be dropped,
                        // so skip the PEER_READY event and reconnect to the new authority
                        cpcStillConnected = false;
                        log.info("AUTH: Authority GUID changed. oldCpcGuid={}, newCpcGuid={}", oldCpcGuid, newCpcGuid);
                    }
                }

                // A public address reported by the authority is stored on the local computer and
                // triggers a backup idle check.
                final String myPublicAddress = responseMsg.getClientPublicAddress();
                if (myPublicAddress != null) {
                    network.getMyComputer().setPublicAddress(myPublicAddress);
                    app.getBackupController().idleCheck();
                }

                final AppState appState = model.getAppState();
                // REAUTHORIZE INTERVAL
                final long reauthorizeInterval = responseMsg.getReauthorizeInterval();
                log.info(" AppState.reauthorizeInterval={}", reauthorizeInterval);
                appState.setReauthorizeInterval(reauthorizeInterval);

                // Saves the model with the social, public address and interval changes. Config
                // changes are only marked here and persisted once, later in doWork.
                model.save();

                // Set the CPC website host.
                final String websiteHost = cpcProps.getProperty("cpc.websiteHost");
                if (websiteHost != null) {
                    config.servicePeer.centralConfig.websiteHost.setValue(websiteHost);
                    configChanged = true;
                }

                final boolean enforceCompliance = responseMsg.isEnforceCompliance();
                app.getRuntime().run(new ComplianceUpdateApiCmd(enforceCompliance));

                if (rules != null) {
                    DependencyInjectionBridge.getDependency(AuthorizedService.class).setAuthRules(rules);
                }

                // Authorized.
                final boolean manual = (uiRequest != null || autoRegister);
                // The attempt counts as manual when it answers a UI request or is an auto
                // registration; a plain reauthorization and a forced login do not.
                app.authorize(request, responseMsg, newKeys, passwordHashv1, manual, autoAuthorize, deferred);
            } catch (Exception e) {
                // On any failure the response gets SYSTEM unless it already holds an error. A
                // manual attempt is also deauthorized under its current GUID and its session is
                // marked logged out; an automatic one keeps its state.
                log.warn(e);
                if (uiResponse.isSuccess()) {
                    uiResponse.addError(CPErrors.Global.SYSTEM);
                }
                if (!autoAuthorize) {
                    app.deauthorizeWithGuid(identity.getGuid(), true, null, "Unexpected error during manual auth.");
                    final ISession s = cpcPeer.getSession();
                    if (s != null) {
                        s.setLoggedIn(false);
                    }
                }
                return;
            }

            // Runs after the try, so an exception here leaves doWork through the outer finally.
            // The peer, alert, config and latch steps below are then skipped.
            handleSecureDataKeyUpdateRequired(request, responseMsg);

            // Skipped when the authority changed, so no peer connection starts on a link that is
            // about to drop.
            if (cpcStillConnected) { // ensure we're still talking to the CPC before allowing peer connection
                // Announce that the authority peer is ready.
                final PeerConnectInfo authorityInfo = model.getPeerNetwork().getAuthority();
                app.getEventBus().post(new PeerReadyEvent(cpcPeer, authorityInfo));

                // Request migration config files if migration is enabled.
                if (config.migrationConfig.migrationEnabled.getValue()) {
                    // Only runs while the authority connection is kept.
                    requestMigrationConfigFiles();
                }
            }

            try {
                // The cloud type from the reply is passed on; any failure is logged and the
                // attempt goes on.
                app.getRuntime().run(new ClearAuthorityFallbackAddressesCmd(responseMsg.getCloudType()));
            } catch (final Exception e) {
                // Failing to clear the fallback list must not fail authorization.
                log.warnWithDebugStack("An error occurred when attempting to clear the authority address fallback list. Up the log level to debug to see more detailed info.", e);
            }

            // Show/Hide alert icons
            boolean alertsChanged = false;

            // do some processing for MANUAL auths only
            final AlertModel alerts = model.getAlerts();
            // Welcome alert handling applies only to manual attempts. Recording WELCOME in
            // helpNovice shows the alert once. Without the reply's flag the alert is removed,
            // whether it was shown or not.
            if (!autoAuthorize) {
                // Show Welcome Alert if first authorization.
                if (responseMsg.isShowWelcomeAlert()) {
                    if (!config.helpNovice.is(HelpNovice.WELCOME)) {
                        alertsChanged = alerts.addReplace(new HelpWelcomeAlert());
                        config.helpNovice.add(HelpNovice.WELCOME);
                        configChanged = true;
                    }
                } else {
                    alertsChanged = alerts.remove(HelpWelcomeAlert.GUID);
                }
            }

            if (responseMsg.isShowReassignIdentityAlert()) {
                log.info("Add {}", ReassignIdentityAlert.class.getSimpleName());
                // The alert is added and device replacement becomes available. Nothing here
                // removes it except a completed replacement below.
                alertsChanged |= alerts.addReplace(new ReassignIdentityAlert());
                model.getReplaceDeviceModel().setAvailable(true);
            }

            if (responseMsg.isShowDuplicateIdentityAlert()) {
                alertsChanged |= alerts.addReplace(new DuplicateIdentityAlert());
            } else {
                // The duplicate identity alert follows the reply's flag each time, for manual and
                // automatic attempts alike.
                alertsChanged |= alerts.remove(DuplicateIdentityAlert.GUID);
            }

            // Replace REASSIGN_IDENTITY_IN_PROGRESS.
            if (isReplacingDevice) {
                // A completed device replacement swaps the in-progress alert for
                // ReassignIdentityDoneAlert and makes replacement unavailable again.
                alertsChanged |= model.getAlerts().remove(ReassignIdentityAlert.GUID);
                // This needs to inform the org how to proceed.
                alertsChanged |= model.getAlerts().addReplace(new ReassignIdentityDoneAlert());
                model.getReplaceDeviceModel().setAvailable(false);
            }

            // Saves and notifies only when an alert changed; the replace-device observers are
            // notified together with the alerts.
            if (alertsChanged) {
                model.save();
                model.getAlerts().notifyObservers();
                model.getReplaceDeviceModel().notifyObservers();
            }

            // Persists the config once, for the website host and welcome-alert changes together.
            if (configChanged) {
                app.getConfigProvider().persist();
            }

            // Wake the backup connector.
            app.getBackupController().wakeupConnector(true);
            // A changed authority gets no config response here; the reconnect that follows handles
            // it.
            if (cpcStillConnected) {
                app.getUI().sendConfigResponse(null);
            }

            // Notify latches
            while (!latches.isEmpty()) {
                // Releases every latch in the list. Each remove and add holds the synchronized
                // list's lock, and a latch added while this loop runs is released too, unless the
                // loop has already seen the list empty.
                final CountDownLatch latch = latches.remove(0);
                latch.countDown();
            }
        } finally {
            // Runs on every path once the lock is held, so no return or exception leaves it
            // locked.
            inprogress.unlock();
            stop();
        }
    }

    /**
     * Cached rules from the authorized service, or null while the device is not authorized, which
     * forces a rules request in doWork.
     */
    private AuthorizeRules getAuthRules() {
        if (!DependencyInjectionBridge.getDependency(IServiceModel.class).isAuthorized()) {
            return null;
        }
        return DependencyInjectionBridge.getDependency(AuthorizedService.class).getAuthRules();
    }

    /**
     * Builds a new provider on each call; its properties go out with every login request.
     */
    private Properties getOsInformationProperties() {
        final OsInformationProvider provider = new OsInformationProvider(new JvmProperty());
        return provider.get().getProperties();
    }

    /**
     * Increments and returns the duplicate-GUID counter through the client runtime. It throws
     * DebugRuntimeException when no runtime exists yet, which ends the attempt.
     */
    private long getNextValueOfDuplicateGuidCounter() {
        final IClientRuntime runtime = app.getClientRuntime().orElseThrow(() -> new DebugRuntimeException("Runtime not yet available"));
        return runtime.run(new DuplicateGuidCounterIncrementAndGetCmd()).longValue();
    }

    /**
     * Reconciles the local config with the authority's by their config dates, in the numbered
     * cases. Failures that must fail the attempt are thrown, and the catch in doWork then
     * deauthorizes manual attempts. Example: ours 200 and the authority's 100 send ours; the
     * authority's 300 applies theirs; equal dates change nothing.
     */
    private void syncConfig(final CPCLoginResponseMessage msg, final boolean requireAuthorized) throws Exception {
        // Must be entered with no errors recorded; otherwise it throws IllegalStateException.
        Preconditions.checkState(uiResponse.isSuccess());

        final Long ourConfigDate = app.getConfig().configDateMs.getValue();
        final Long cpcConfigDate = msg.getConfigDate();
        // A local stopwatch, separate from the field, times only this method.
        final Stopwatch sw = new Stopwatch();

        syncConfigLog("Begin resolving config", ourConfigDate, cpcConfigDate);
        // #1 - No CPC Config: Store our config at the CPC.
        if (cpcConfigDate == null) {
            syncConfigLog("Config: No CPC config; store ours at CPC", ourConfigDate, null);

            // no local config either: apply the authority's default config, keeping our current system excludes
            final String defaultConfigXml = msg.getConfigXml();
            if (ourConfigDate == null && defaultConfigXml != null) {
                // Captured before the default config is applied, so the current system excludes
                // can be merged back into the config it installs.
                final IPatternList currentSystemExcludes = app.getConfig().serviceBackup.backup.systemExcludes.getValue();

                Future<?> configUpdaterFuture = app.getConfigUpdater().applyDefaultConfigFromAuthority(defaultConfigXml);
                // Waits at most waitTimeMillis. A TimeoutException or a failed update leaves
                // syncConfig and fails the attempt.
                configUpdaterFuture.get(waitTimeMillis, TimeUnit.MILLISECONDS);
                log.trace("Config: Finished saving config");

                log.info("Adding app directories to system excludes: {}", currentSystemExcludes.getPatterns());

                app.getConfig().serviceBackup.backup.systemExcludes.addPatterns(currentSystemExcludes);
            }

            // Sends our config. If the send fails, this case throws, since the authority would
            // otherwise hold no config at all.
            syncConfigSend(requireAuthorized);

            log.trace("Config: Finished sending config to CPC");
            if (!uiResponse.isSuccess()) {
                log.error("Unable to sync config, authority has no sync'ed config.");
                throw new Exception("Error sending config to authority, we must fail auth.");
            }
        } else if ((ourConfigDate == null)) {
            // #2 - New Local Config: Apply the CPC Config.
            syncConfigLog("Config: New local config and CPC config exists; apply CPC config", null, cpcConfigDate);
            // The authority reported a config date but sent no XML, so there is nothing to apply
            // and the attempt fails.
            if (msg.getConfigXml() == null) {
                throw new Exception("Required config xml from server is MISSING! cpcConfigDate=" + cpcConfigDate + ", autoAuthorize=" + autoAuthorize);
            }

            // A device replacement in progress is passed on as adopting, which the config updater
            // receives.
            boolean adopting = app.getModel().getReplaceDeviceModel().isInProgress();
            Future<?> configUpdaterFuture = app.getConfigUpdater().applyConfigFromAuthority(msg.getConfigXml(), cpcConfigDate, adopting,
                                                                                            "AUTH_APPLY_EXISTING_CPC_CONFIG");
            configUpdaterFuture.get(waitTimeMillis, TimeUnit.MILLISECONDS);
            // Read after the config is applied. A replacement in progress with no screen state
            // marks this device as the one being adopted.
            boolean isServerAdoption = adopting && null == app.getModel().getReplaceDeviceModel().getScreenState();

            if (isServerAdoption) {
                // This indicates this is the Device "that got replaced" and it's now being adopted by a different CPC.
                // We are canceling the client side portion of this since is no longer applicable
                app.getModel().getReplaceDeviceModel().reset();
            }
        } // #3 - Both configs exist: compare dates.
        else {
            // Long.compareTo gives a negative value when the authority's config is older and a
            // positive value when it is newer.
            final int compareTo = cpcConfigDate.compareTo(ourConfigDate);
            // #4 - Older CPC Config: Store our config at the CPC.
            if (compareTo < 0) {
                syncConfigLog("Config: CPC config is OLDER; store at CPC", ourConfigDate, cpcConfigDate);
                // Here a failed send only records its errors and the method goes on. The later
                // social-network check is then skipped because uiResponse is no longer successful.
                syncConfigSend(requireAuthorized);
            } // #5 - Newer CPC Config: Apply the CPC Config.
            else if (compareTo > 0) {
                syncConfigLog("Config: CPC config is NEWER; apply CPC config", ourConfigDate, cpcConfigDate);
                // Applies the newer authority config without the adopting flag and waits up to
                // waitTimeMillis.
                Future<?> configUpdaterFuture = app.getConfigUpdater().applyConfigFromAuthority(msg.getConfigXml(), cpcConfigDate,
                                                                                                "AUTH_APPLY_NEWER_CPC_CONFIG");
                configUpdaterFuture.get(waitTimeMillis, TimeUnit.MILLISECONDS);

            } else {
                log.info("Configs match.");
            }
        }

        // Set lastKnownVersion to the current version if it has not been set yet.
        final ServicePeerConfig servicePeer = app.getConfig().servicePeer;
        // Recorded only while unset, so later logins keep the first version seen.
        if (servicePeer.lastKnownVersion.getValue() == null) {
            log.info("lastKnownVersion not set, setting lastKnownVersion to current version {}",
                     CPVersion.asString());
            servicePeer.lastKnownVersion.setValue(CPVersion.getVersion());
            servicePeer.lastKnownBuildNumber.setValue(CPVersion.getBuildNumberAsLong());
        }

        log.info("Done resolving config after {}", sw);

        // Check the social network again after sync'ing config.
        // Better to fail auth than be left with a corrupt Social Network.
        if (uiResponse.isSuccess()
            && !PeerController.validateSocialNetwork(msg.getSocial(), Optional.of(app.getConfig()))) {
            // Reached only while uiResponse is still successful. This check, unlike the one in
            // doWork, validates against the synced config.
            throw new Exception("Invalid social network after sync'ing config during authorization.");
        }
    }

    /*
        Keep our persisted value in sync with whatever the server says.
     */
    private void handleSecureDataKeyUpdateRequired(final CPCLoginMessage loginRequest, final CPCLoginResponseMessage loginResponse) {
        // The model mirrors the authority's flag.
        final boolean secureDataKeyUpdateRequired = loginResponse.getSecureDataKeyUpdateRequired();
        final boolean valueChanged = (app.getModel().isSecureDataKeyUpdateRequired() != secureDataKeyUpdateRequired);
        log.debug("Incoming value from server, secureDataKeyUpdateRequired={}, valueChanged={}", secureDataKeyUpdateRequired, valueChanged);

        // If an update is required and there is no data key on the client, store the data key we sent
        // along with the secure data keys received from the server.
        final ArchiveDataKeys keys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());
        // When an update is required and no data key is held, the data key sent in the login
        // request is stored with the secure keys from the reply, as type PrivatePassword.
        if (secureDataKeyUpdateRequired && keys.getDataKey() == null) {

            final IArchiveKey previousDataKey = loginRequest.getDataKey();
            app.getRuntime().run(new ArchiveDataKeysUpdateApiCmd(SecurityKeyType.PrivatePassword, previousDataKey,
                    loginResponse.getSecureDataKey(), loginResponse.getSecureDataKeyQA()));
        }

        // Saves and pushes a license update when the flag is set or has changed. Example: model
        // false and server false do nothing; model true and server false save false.
        if (secureDataKeyUpdateRequired || valueChanged) {
            app.getModel().setSecureDataKeyUpdateRequired(secureDataKeyUpdateRequired);
            app.getModel().save();
            // force an update so that UI checks its flags
            app.getUI().sendComputerLicense(false);
        }
    }

    private static void syncConfigLog(final String str, final Long ourConfigDate, final Long cpcConfigDate) {
        log.info("{} - ourConfigDate={}, cpcConfigDate={}", str, ourConfigDate, cpcConfigDate);
    }

    /**
     * Schedules the next reauthorization after a random delay and logs the reason with a readable
     * duration. A later successful login replaces this interval.
     */
    private void setReauthorizeInterval(final String msg) {
        final long reauthInterval = generateRandomReauthInterval();
        app.getModel().getAppState().setReauthorizeInterval(reauthInterval);
        log.warn(" {}; Reauthorization interval set to {}.", msg, Formatter.getDurationString(reauthInterval));
    }

    /**
     * Example: a random addition of 300000 gives 900000 + 300000 = 1200000 ms, 20 minutes. The
     * cast only narrows the long constant to the int bound nextInt takes.
     */
    long generateRandomReauthInterval() {
        return REAUTH_RETRY_INTERVAL + SecureRandomUtil.nextInt((int) REAUTH_RETRY_MAX_RANDOM_INTERVAL_ADDITION);
    }

    /**
     * Logs any throwable and records SYSTEM, so the shared response and the test event show a
     * failure.
     */
    @Override
    protected boolean handleException(final Throwable e) {
        log.warn(e.getMessage(), e);
        uiResponse.addError(CPErrors.Global.SYSTEM);
        return false;
    }

    /**
     * Reports the attempt's outcome. The finally always logs the result, may restart auto
     * registration, and posts the test event, even if the UI sends fail.
     */
    @Override
    protected void finish() {
        try {
            for (final CPErrors.Error e : uiResponse.getErrors()) {
                log.info("Error = {}", e);
            }

            // A failed automatic attempt has no request to answer, so the UI's license and config
            // state are refreshed instead.
            if (autoAuthorize && !uiResponse.isSuccess()) {
                // Reauthorization failed; refresh the UI's license and config state
                app.getUI().sendComputerLicense(false);
                app.getUI().sendConfigResponse(null);
            }

            // Send a response to the UI.
            if (uiRequest != null) {
                if (uiResponse.isSuccess()) {
                    log.trace("LoginRequest: SUCCESS");
                    final ServiceUIConfig config = app.getConfig().serviceUI;

                    // store pass-hash to config when auth was successful
                    if (config.autoLogin.getValue()) {
                        // Stores the offline password hash, or an empty string when none exists,
                        // and persists the config right away.
                        log.trace("LoginRequest: Store password hash in config.");
                        OfflinePasswordHashRepository offlinePasswordHashRepository = DependencyInjectionBridge.getDependency(OfflinePasswordHashRepository.class);
                        config.autoLoginPasswordHash.setValue(offlinePasswordHashRepository.get().orElse(""));

                        app.getConfigProvider().persist();
                    }
                }

                // Only HTTP sessions get the deferred-response handling below.
                final boolean isHttpMessage = (uiRequest.getSession() instanceof HttpSession);
                if (!cpcStillConnected && isHttpMessage) {
                    // If the request is from a local client and we've deauthorized a former CPC,
                    // don't send the login response because the client will disconnect due to the PEER_DISCONNECTED event.
                    // We'll send the response when the service reauthorizes.
                    waitForReauthorizeToSendLoginResponse.set(true);
                    log.info("WAIT for reauthorize to send login response.");
                } else {
                    app.getUI().sendMessage(uiRequest, uiResponse);
                    log.info("Send login response to the UI. {}", uiResponse);
                    UIController.logUserActionResponse(uiResponse);
                }
            } else if (waitForReauthorizeToSendLoginResponse.get()) {
                // The CPC has changed and we just completed re-authorizing
                log.info("DONE waiting for reauthorize to send login response.");
                // Broadcasts, since there is no request to answer. The response sent is this
                // reauthorization's own, and the flag is then cleared.
                app.getUI().sendBroadcast(uiResponse);
                waitForReauthorizeToSendLoginResponse.set(false);
                log.info("Send login response to the UI. {}", uiResponse);
                UIController.logUserActionResponse(uiResponse);
            }
        } finally {
            final String result = uiResponse.isSuccess() ? "Success" : "Failed";
            log.info("*** END *** {} after {}", result, Formatter.getDurationString(sw.getElapsed()));

            // Run automatic registration again only if this was an auto registration
            // and no automatic registration attempt is already in progress.
            if (autoRegister) {
                // A REATTEMPT_LOGIN result, as after a duplicate GUID or reassignment, clears the
                // 30-second guard so registration runs again at once.
                if (uiResponse.isError(CPErrors.Login.REATTEMPT_LOGIN)) {
                    resetLastAutoRegister();
                }
                // Without a cleared guard the Stopwatch set by the last autoRegister call is still
                // present, so nothing reruns. Example: BLOCKED_REGISTRATION leaves the guard set
                // and stops the loop.
                if (lastAutoRegister.get() == null) {
                    autoRegister();
                }
            }

            // Posted for every attempt, with the ids of all recorded errors.
            testBus.post(new AuthorizationCompletedEvent(uiResponse.getErrors()));
        }
    }

    /**
     * Sends the local config to the authority and waits up to waitTimeMillis. Failures copy each
     * error into uiResponse; a timeout also schedules a random reauthorize interval.
     */
    private void syncConfigSend(final boolean requireAuthorized) {
        log.info("Sending client config to server.");

        final ConfigUpdater.Result sendResult = app.getConfigUpdater().sendAndBlock(waitTimeMillis, requireAuthorized);
        if (!sendResult.isSuccess()) {
            for (final Enum<?> e : sendResult.getErrors()) {
                log.info("Error encountered when updating config: error={}", e);
                uiResponse.addError(e);
            }

            if (sendResult.isTimeout()) {
                setReauthorizeInterval("Store config timed out.");
            }
        }
    }

    private void handleResponse(final CPCResponseMessage msg) {
        // While an upgrade runs, a manual attempt records UPGRADING and the reply's own errors are
        // ignored; automatic attempts record the reply's errors as usual.
        if (app.isUpgrading() && !autoAuthorize) {
            uiResponse.addError(CPErrors.Global.UPGRADING);
        } else if (msg != null) {
            if (!msg.isSuccess()) {
                for (final Enum<?> e : msg.errorSet()) {
                    uiResponse.addError(e);
                }
            }
        } else {
            // No reply at all is reported as the authority being unavailable at its full address.
            uiResponse.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
        }
    }

    /**
     * Get the password to be sent to the authority.
     * For auto registration with a deferred password this is the deferred marker,
     * otherwise the C42 hash of the password, salted when the rules provide a salt.
     */
    private String getAuthorizePassword(final String clearTextPassword, final AuthorizeRules rules, final boolean isDeferredPass) {
        // Called only on the manual path, where rules is non-null. Example: an auto registration
        // with "${deferred}" sends the marker unhashed, while a UI login sends the hash, salted
        // when the rules carry a salt.
        if (autoRegister && isDeferredPass) {
            return "${deferred}";
        } else if (rules.getSalt() != null) {
            return StringHasher.C42.hash(clearTextPassword, rules.getSalt());
        } else {
            return StringHasher.C42.hash(clearTextPassword);
        }
    }

    /**
     * Sends a USMT files request only when the configured tool is USMT and the OS is Windows;
     * other tools do nothing. Enum.valueOf throws IllegalArgumentException for a tool name it does
     * not know.
     */
    private void requestMigrationConfigFiles() {
        log.debug("Requesting migration config files from authority");

        final MigrationToolType type = MigrationToolType.valueOf(app.getConfig().migrationConfig.migrationToolType.getValue());
        if (type == MigrationToolType.USMT && SystemProperties.isOs(Os.Windows)) {
            final SystemMigrationMessages.UsmtFilesRequestMessage.Builder builder = SystemMigrationMessages.UsmtFilesRequestMessage.newBuilder();
            // The latest stored timestamp is sent only when one has been recorded.
            final Long lastRequestMs = app.getModel().getMigrationLatestStoredFileTimestamp();
            if (lastRequestMs != null) {
                builder.setLatestStoredFileTimestamp(lastRequestMs);
            }

            try {
                // Uses the app's current authority peer rather than the worker's field, and logs
                // instead of sending when there is no session. Send failures are logged and do not
                // fail authorization.
                final RemotePeer cpcRemotePeer = app.getPeer().getCPC();
                final ISession session = (cpcRemotePeer == null ? null : cpcRemotePeer.getSession());
                if (session != null) {
                    session.sendMessage(ProtoFactory.wrapMessage(builder.build()));
                } else {
                    log.info("Unable to request USMT config files from authority; cpcRemotePeer={}", cpcRemotePeer);
                }
            } catch (final MessageException e) {
                log.warn("Failed to request USMT config files from authority", e);
            }

        }
    }

    /**
     * Runs the runnable on the common ForkJoinPool while holding the authorization lock.
     * @param runnable the work to run
     * @return a completable future
     */
    public static CompletableFuture<Void> runAsync(final Runnable runnable) {
        // An interrupted wait restores the interrupt flag and wraps the exception in
        // RuntimeException. A 60-second timeout becomes UncheckedTimeoutException. Either way the
        // returned future completes exceptionally.
        return CompletableFuture.runAsync(() -> {
            try {
                Authorizer.run(runnable);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch (TimeoutException e) {
                throw new UncheckedTimeoutException(e);
            }
        });
    }

    /**
     * Wait for authorize and then run a runnable, synchronously
     */
    public static void run(final Runnable runnable) throws InterruptedException, TimeoutException {
        // The lock is reentrant, so a thread that already holds it, such as a worker inside
        // doWork, takes it again at once; other threads wait up to 60 seconds.
        final boolean locked = Authorizer.inprogress.tryLock(60L, TimeUnit.SECONDS);
        if (!locked) {
            throw new TimeoutException("Timed out waiting 60s for Authorizer.");
        }

        try {
            runnable.run();
        } finally {
            Authorizer.inprogress.unlock();
        }
    }

    /**
     * Shows the attempt's mode and never the password, only whether one exists.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");

        if (register) {
            builder.append("REGISTER");
            builder.append(", username=").append(username);
            builder.append(", passwordExists=").append(StringUtils.isNotBlank(clearTextPassword));
            builder.append(", regKey=").append(regKey);
            builder.append(", autoRegister=").append(autoRegister);
            builder.append(", firstName=").append(firstName);
            builder.append(", lastName=").append(lastName);
        } else if (!autoAuthorize) {
            builder.append("LOGIN");
            builder.append(", username=").append(username);
            builder.append(", passwordExists=").append(StringUtils.isNotBlank(clearTextPassword));
        } else {
            builder.append("REAUTH");
            builder.append(", username=").append(username);
        }
        builder.append("]");

        return builder.toString();
    }

    /**
     * Test bus event holding the error ids of one attempt. Equality compares these lists in order,
     * so a test can build the expected event straight from enum values.
     */
    static class AuthorizationCompletedEvent implements TestBusEvent {

        private final List<Enum<?>> errorEnums;

        AuthorizationCompletedEvent(final List<CPErrors.Error> errors) {
            // Keeps only each error's id, so extra error details do not affect equality.
            errorEnums = errors.stream().map(CPErrors.Error::getId).collect(Collectors.toList());
        }

        public AuthorizationCompletedEvent(final Enum<?>... errorEnums) {
            this.errorEnums = Arrays.asList(errorEnums);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Hashes the same list equals compares, so equal events have equal hash codes.
            result = prime * result + ((errorEnums == null) ? 0 : errorEnums.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final AuthorizationCompletedEvent other = (AuthorizationCompletedEvent) obj;
            if (errorEnums == null) {
                if (other.errorEnums != null) {
                    return false;
                }
            } else if (!errorEnums.equals(other.errorEnums)) {
                return false;
            }
            return true;
        }
    }

}
