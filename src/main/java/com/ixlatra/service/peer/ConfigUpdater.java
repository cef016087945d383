package com.ixlatra.service.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServiceConfigChangeLogger;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.IServiceConfig;
import com.renrilin.config.ConfigProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;

/**
 * Sends the client config to the CPC authority and applies configs it returns. At most one send
 * job is pending at a time. A send requested while a job holds the lock is queued as one follow-up
 * send, and at most one delayed send is scheduled.
 */
public class ConfigUpdater {
    private static final Logger log = LoggerFactory.getLogger(ConfigUpdater.class, "ConfigUpdater:: ");

    /**
     * Default delay for schedule() in milliseconds, so several changes made close together go out
     * in one send.
     */
    private static final long DEFAULT_JOB_DELAY = 5000;
    private static final long MAX_CONFLICT_REATTEMPTS = 5;
    private static final long LOCK_TIMEOUT_IN_MILLIS = 500;

    private final CPService app;

    private final ScheduledExecutorService executor;

    /**
     * Flag indicating a call to {@link #send()} was requested while a send job was in progress.
     */
    private final AtomicBoolean sendRequested;
    /**
     * Holds the future of the {@link SendConfigUpdate} job submitted either by {@link #send()} or {@link #schedule(long)}.
     * This only allows one send config update to be scheduled at a time.
     */
    private volatile Future<Result> pendingFuture;
    /**
     * Holds the future of the {@link #schedule(long)} job.
     * This only allows one send config update to be scheduled at a time.
     */
    private volatile Future<Void> scheduledFuture;
    /**
     * Controls access to updates of send or schedule jobs.
     * These jobs can only be started or cancelled when this lock is held.
     */
    private final ReentrantLock inProgressLock;
    /**
     * Condition used to signal that the {@link SendConfigUpdate} job is complete, either successful or not.
     */
    private final Condition requestComplete;
    /**
     * Whether or not to override the file path set lock when sending of new client config to authority.
     */
    private boolean overridePathSetLock;
    /**
     * Flag indicating the config updater is enabled and allowed to run.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(true);
    /**
     * Guards the actions run through {@link #callProtectedViaLock(String, Runnable)}: logging config changes,
     * submitting send jobs and scheduling or cancelling the scheduled send.
     */
    private final ReentrantLock lockThis = new ReentrantLock();

    private IServiceConfig configProvider;

    @GuardedBy("this")
    private ServiceConfigChangeLogger changeLogger;

    /**
     * Use as part of the {@link #waitForResult(long)} concept - see that method for details.
     */
    private static final ThreadLocal<Future<Result>> myInProgressFuture = new ThreadLocal<Future<Result>>();

    /**
     * The condition is bound to inProgressLock, so awaiting and signalling require holding that
     * lock.
     */
    public ConfigUpdater(CPService app, ScheduledExecutorService executor) {
        this.app = app;
        this.executor = executor;

        this.sendRequested = new AtomicBoolean(false);
        this.inProgressLock = new ReentrantLock();
        this.requestComplete = inProgressLock.newCondition();
        this.overridePathSetLock = false;
    }

    public void setConfigProvider(IServiceConfig configProvider) {
        this.configProvider = configProvider;
    }

    private void logConfigChanges(final String event) {
        callProtectedViaLock("logConfigChanges()", () -> {
            // Quietly does nothing until a config provider with a loaded config exists.
            if (configProvider == null) {
                return;
            }
            ServiceConfig config = configProvider.getConfig();
            if (config == null) {
                return;
            }

            // The first call records the full current config as the baseline. Later calls report
            // only what changed since the previous call and update the baseline.
            if (changeLogger == null) {
                changeLogger = new ServiceConfigChangeLogger(config, "client");
                changeLogger.reportCurrent(event);
            } else {
                changeLogger.reportDeltaAndUpdate(config, event);
            }
        });
    }

    private void callProtectedViaLock(String idForLogging, Runnable runnable) {
        try {
            //Make sure we don't deadlock, complain if we can't get the lock
            if (lockThis.tryLock(LOCK_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS)) {
                try {
                    runnable.run();
                } finally {
                    lockThis.unlock();
                }
            } else
                log.warn("SKIP calling {}, unable to retrieve lock within {}ms.", idForLogging, LOCK_TIMEOUT_IN_MILLIS);
        } catch (InterruptedException e) {
            log.warn("SKIP calling {}, interrupted.");
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Nonblocking request to send the current config to CPC.
     * This may happen immediately or after the send job in progress completes.
     */
    public void send() {
        if (!enabled.get()) {
            log.debug("SKIP send(), disabled.");
            return;
        }

        Result authorityAvailableResult = this.isAuthorityAvailable(true);
        if (!authorityAvailableResult.isSuccess()) {
            log.debug("SKIP send(), authority not available; result={}", authorityAvailableResult);
            return;
        }

        callProtectedViaLock("send()", () -> {
            log.info("send()");

            logConfigChanges("pre-send");

            // An immediate send replaces any delayed one that is waiting.
            cancelPendingScheduledRequest();

            // Lock
            boolean acquired = inProgressLock.tryLock();
            try {
                if (acquired) {
                    // This call satisfies any queued request, so the flag is cleared under the
                    // same lock the job checks against.
                    sendRequested.set(false);
                    if (pendingFuture == null) {
                        log.debug("send(): Submitting new SendConfigUpdate job");
                        pendingFuture = executor.submit(new SendConfigUpdate(true, overridePathSetLock));
                    } else {
                        log.debug("send(): SendConfigUpdate job already submitted");
                    }
                } else {
                    log.debug("send(): Requesting new SendConfigUpdate job");
                    sendRequested.set(true);
                }
            } finally {
                // Unlock
                if (acquired) {
                    inProgressLock.unlock();
                }
            }
        });
    }

    /**
     * Blocking request to send the current config to CPC and wait for the result.
     * Only results are trackable, you cannot cancel a pending request.
     * This SHOULD NOT BE CALLED ON THE EVENT THREAD! Use {@link #send()} or {@link #schedule(long)}.
     */
    public Result sendAndBlock(long waitTimeoutMs) {
        return sendAndBlock(waitTimeoutMs, true);
    }

    /**
     * Package-private variant that can skip the authorization check, for callers that send before
     * the client is authorized.
     */
    Result sendAndBlock(final long waitTimeoutMs, final boolean requireAuthorized) {
        if (!enabled.get()) {
            log.debug("SKIP sendAndBlock(), disabled.");
            return Result.fail(CPErrors.Global.SYSTEM);
        }

        Result authorityAvailableResult = this.isAuthorityAvailable(requireAuthorized);
        if (!authorityAvailableResult.isSuccess()) {
            log.debug("SKIP send(), authority not available; result={}", authorityAvailableResult);
            return authorityAvailableResult;
        }

        log.info("sendAndBlock({})", Formatter.getDurationString(waitTimeoutMs));

        logConfigChanges("pre-sendAndBlock");

        Stopwatch sp = new Stopwatch();
        cancelPendingScheduledRequest();
        boolean acquired = false;
        try {
            // Returns false while a job holds the lock or another blocking caller is waiting, and
            // that case is reported as a timeout.
            acquired = inProgressLock.tryLock(waitTimeoutMs, TimeUnit.MILLISECONDS);
            if (acquired) {
                if (pendingFuture == null) {
                    log.debug("sendAndBlock(): Submitting new SendConfigUpdate job");
                    pendingFuture = executor.submit(new SendConfigUpdate(requireAuthorized, overridePathSetLock));
                } else {
                    log.debug("sendAndBlock(): SendConfigUpdate job already submitted");
                }
                // The future is kept per thread because the job nulls pendingFuture and a later
                // send() may replace it. waitForResult must track the future this caller started
                // or joined.
                myInProgressFuture.set(pendingFuture);
                // The lock wait and the result wait share one budget. With a 10000ms timeout and
                // 2000ms spent acquiring the lock, 8000ms remain.
                return waitForResult(waitTimeoutMs - sp.getElapsed());
            } else {
                log.info("Timed out ({}) waiting for previous SendConfigUpdate job to complete", sp.getElapsed());
                return Result.timeout();
            }
        } catch (InterruptedException e) {
            log.info("Thread interrupted waiting for SendConfigUpdate job to complete");
            return Result.timeout();
        } catch (Exception e) {
            log.error("An exception occurred while sending a config update to the authority.", e);
            return Result.fail(CPErrors.Global.SYSTEM);
        } finally {
            // Unlock
            if (acquired) {
                inProgressLock.unlock();
                // The thread-local is cleared only on the path that set it, which is the acquired
                // path.
                myInProgressFuture.set(null);
            }
        }
    }

    public void schedule() {
        schedule(DEFAULT_JOB_DELAY);
    }

    public void schedule(long maxDelayMs) {
        if (!enabled.get()) {
            log.debug("SKIP schedule(), disabled.");
            return;
        }

        Result authorityAvailableResult = this.isAuthorityAvailable(true);
        if (!authorityAvailableResult.isSuccess()) {
            log.debug("SKIP schedule(), authority not available; result={}", authorityAvailableResult);
            return;
        }

        log.info("schedule({})", Formatter.getDurationString(maxDelayMs));

        // The skip applies only when the lock was obtained and a job is pending. If a job or
        // blocking caller holds the lock, scheduling goes ahead anyway.
        boolean acquired = inProgressLock.tryLock();
        try {
            if (acquired && pendingFuture != null) {
                log.debug("ConfigUpdate requested, but one already scheduled, ignoring");
                return;
            }
        } finally {
            // Unlock
            if (acquired) {
                inProgressLock.unlock();
            }
        }

        this.callProtectedViaLock("schedule()", () -> {
            if (scheduledFuture == null) {
                log.info("Scheduling config update to authority.");
                this.scheduledFuture = executor.schedule(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        log.info("Sending config update to authority.");
                        // Cleared before send() because send() tries to cancel the scheduled
                        // future. cancel(false) fails on a running task, so the field would
                        // otherwise stay set, and later schedule() calls would be ignored.
                        scheduledFuture = null;
                        send();
                        return null;
                    }
                }, maxDelayMs, TimeUnit.MILLISECONDS);
            } else {
                log.info("SKIP sending config update to authority, already in progress.");
            }
        });
    }

    private void cancelPendingScheduledRequest() {
        this.callProtectedViaLock("cancelPendingScheduledRequest()", () -> {
            if (scheduledFuture != null) {
                // cancel(false) never interrupts a running task. When it returns false, the field
                // is left as is, and a task already running clears it itself.
                if (scheduledFuture.cancel(false)) {
                    log.debug("Cancelled pending scheduled send request");
                    scheduledFuture = null;
                }
            }
        });
    }

    /**
     * Checks in order: enabled, peer layer, connected CPC peer, then authorization (only when
     * required). Any exception thrown by these checks becomes a SYSTEM failure.
     */
    private Result isAuthorityAvailable(boolean requireAuthorized) {
        try {
            if (!enabled.get()) {
                log.debug("Unable to send config to CPC, disabled.");
                return Result.fail(CPErrors.Global.SYSTEM);
            }
            if (app.getPeer() == null) {
                log.debug("Unable to send config to CPC, peer layer not yet setup.");
                return Result.fail(CPErrors.Global.CPC_UNAVAILABLE);
            }
            RemotePeer cpcPeer = app.getPeer().getCPC();
            if (cpcPeer == null || !cpcPeer.isConnected()) {
                log.debug("Unable to send config to CPC, not connected to CPC.");
                return Result.fail(CPErrors.Global.CPC_UNAVAILABLE);
            }

            if (requireAuthorized && !app.getModel().isAuthorized()) {
                log.debug("Unable to send config to CPC, not authorized.");
                return Result.fail(CPErrors.Global.NOT_AUTHORIZED);
            }
        } catch (Exception e) {
            log.warn("Unable to send config to CPC, system error.", e);
            return Result.fail(CPErrors.Global.SYSTEM);
        }
        return Result.success();
    }

    Future<?> applyConfigFromAuthority(String configXml, Long configDate, boolean adopting, String caller) {
        log.info("applyConfigFromAuthority -- configDate={}, conflicting={}, {}", configDate, false, caller);
        logConfigChanges("pre-applyConfigFromAuthority");
        return executor.submit(new UpdateConfigFromXml(configXml, configDate, false, adopting, caller));
    }

    Future<?> applyConfigFromAuthority(String configXml, Long configDate, String caller) {
        return applyConfigFromAuthority(configXml, configDate, false, caller);
    }

    /**
     * Applies the authority's default config in a background job.
     */
    Future<?> applyDefaultConfigFromAuthority(final String defaultConfigXml) {
        String caller = "AUTH_APPLY_DEFAULT_CPC_CONFIG";
        log.info("applyDefaultConfigFromAuthority -- {}", caller);

        logConfigChanges("pre-applyDefaultConfigFromAuthority");

        return executor.submit(new ApplyDefaultConfigFromXml(defaultConfigXml, caller));
    }

    private void updateConfig(String configXml, Long configDate, boolean conflicting, boolean adopting, String caller) {
        boolean updateXml = false;
        boolean updateDate = false;
        boolean pathVariablesReplaced = false;
        ServiceConfig config = configProvider.getConfig();
        // A response with XML replaces the config. Without XML, only the config date is taken. The
        // config is persisted either way.
        if (configXml != null) {
            // The default backup set name is built from this computer's name.
            String defaultBackupSetName = CPText.getString("Settings.Backup.defaultBackupSetName", app.getMyComputer().getName());
            ConfigProperties props = new ConfigProperties.Builder().buildAuthorityUpdate();
            // The authority update properties are built on each update rather than kept.
            config.applyConfig(configXml, defaultBackupSetName, adopting, props);
            logConfigChanges("updateConfig/" + caller);
            pathVariablesReplaced = config.serviceBackup.backup.backupSets.isPathVariablesReplaced();
            updateXml = true;
        } else {
            config.configDateMs.setValue(configDate);
            updateDate = true;
        }
        configProvider.persist();

        // From a SendConfigUpdate job, this thread already holds inProgressLock. The tryLock in
        // send() then reenters and finds pendingFuture set, so no new job is submitted. From
        // UpdateConfigFromXml, a new job is submitted or queued.
        if (pathVariablesReplaced || adopting) {
            log.info("Sending config back to server, path variables replaced, adopting={}", adopting);
            // The field is only ever set to true here, so every job submitted from now on carries
            // the override flag.
            overridePathSetLock = true;
            send(); // update the server with any replaced path variables
        }

        log.info("FINISH Received config from server (configDateMs={}, updateXml={}, pathVariablesReplaced={}, updateDate={}, conflicting={}, caller={}).",
            configDate, updateXml, pathVariablesReplaced, updateDate, conflicting, caller);
        app.getUI().sendConfigResponse(null);
    }

    @VisibleForTesting
    protected BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage> getBlockingRequester(RemotePeer cpcPeer, CPCStoreConfigMessage request) {
        return new BlockingRequester<>(cpcPeer, request, MessageHandlingTelemeter.noOpTelemeter());
    }

    /**
     * Waits on the InProgressFuture to complete. This requires a little hack because of a subtle race condition that
     * occurs when the condition is signaled. So we wait for the first signaled condition and then check to see if the
     * in-progress job is complete. Even though the condition is signaled, the in-progress job's future may not be done
     * yet. If it is not complete we wait briefly on the future and then re-run the await.
     */
    private Result waitForResult(long waitTimeMs) throws InterruptedException, ExecutionException {
        // Called only from sendAndBlock while this thread holds inProgressLock and after
        // myInProgressFuture was set for this thread. The job cannot reach its finally block while
        // this thread holds the lock, so await is what lets the job run.
        Stopwatch sp = new Stopwatch();
        Result result = null;
        boolean complete = false;

        long remainingWait = waitTimeMs;
        // The budget is recomputed from the stopwatch each pass, so repeated wakeups never extend
        // the total wait. With waitTimeMs=3000 and 1200ms elapsed, the next await gets 1800ms.
        while (remainingWait > 0 && !myInProgressFuture.get().isDone()) {
            log.trace("Waiting for result, remainingWait={}", remainingWait);
            complete = requestComplete.await(remainingWait, TimeUnit.MILLISECONDS);
            // Give it just a moment to make sure the future is done, see method
            // javadoc for reasons.
            if (complete && !myInProgressFuture.get().isDone()) {
                // The job signals before its call() returns, so the future can lag the signal
                // briefly. This polls it for at most 50ms, or for less if less time remains.
                long waitForDone = Math.min(remainingWait, 50);
                try {
                    myInProgressFuture.get().get(waitForDone, TimeUnit.MILLISECONDS);
                    log.debug("Race condition detected and resolved");
                } catch (TimeoutException e) {
                    log.debug("Spurious wakeup detected, waiting again on condition");
                }
            }
            remainingWait = waitTimeMs - sp.getElapsed();
        }
        // A result is read only when the last await returned true and the future is done. Every
        // other exit, including a budget that was already zero or negative on entry, is reported
        // as a timeout.
        if (complete && myInProgressFuture.get().isDone()) {
            result = myInProgressFuture.get().get();
        } else {
            result = Result.timeout();
        }
        return result;
    }

    public void enable() {
        enabled.set(true);
    }

    /**
     * Disabling stops new send, schedule and sendAndBlock calls, and makes a job that has not yet
     * passed its availability check return a SYSTEM failure. A sync already under way is not
     * stopped.
     */
    public void disable() {
        enabled.set(false);
    }

    /**
     * Handles the actual communication of the config to the CPC.
     * Implements loose synchronization between connection and configuration to ensure
     * the most up to date configuration information is sent to CPC at all times.
     */
    private class SendConfigUpdate implements Callable<Result> {
        /**
         * Counts conflict retries within a single job.
         */
        private int conflictResolutionAttempts = 0;
        private final boolean requireAuthorized;
        private final boolean forceUpdatePathSet;

        private SendConfigUpdate(boolean requireAuthorized, boolean updatePathSet) {
            this.requireAuthorized = requireAuthorized;
            this.forceUpdatePathSet = updatePathSet;
        }

        @Override
        public Result call() throws Exception {
            log.info("START SendConfigUpdate");
            try {
                Result result = isAuthorityAvailable(requireAuthorized);
                if (!result.isSuccess()) {
                    return result;
                }
                // The lock is held for the whole sync. While it is held, send() cannot take the
                // lock, so it sets sendRequested instead, and sendAndBlock waits in tryLock.
                inProgressLock.lock();
                return syncConfigWithAuthority();
            } catch (Throwable t) {
                log.error("Problem during authority validation", t);
                throw t;
            } finally {
                // Reached without the lock when the availability check fails or throws before
                // lock(). signalAll requires holding the condition's lock, so it is taken here
                // first.
                if (!inProgressLock.isHeldByCurrentThread()) {
                    inProgressLock.lock();
                }
                // The job clears pendingFuture before it signals, so a woken waiter or a later
                // send() sees no job pending and may submit a new one.
                pendingFuture = null;
                log.info("COMPLETE SendConfigUpdate");
                requestComplete.signalAll();
                // Unlock
                inProgressLock.unlock();

                // Checked after unlocking, so the resubmitting send() can take inProgressLock
                // itself. send() clears the flag when it submits or finds a job.
                if (sendRequested.get()) {
                    log.info("Another send request was queued, submitting");
                    send();
                }
            }
        }

        /**
         * Sync the client-maintained config ({@link ServiceConfig#configDateMs}) with the server. If the server
         * reports a conflicting config, it will attempt again a limited number of times.
         */
        private Result syncConfigWithAuthority() throws Exception {
            RemotePeer cpcPeer = app.getPeer().getCPC();
            if (cpcPeer == null || !cpcPeer.isConnected()) {
                log.warn("ConfigUpdate not sent, not connected to CPC.");
                return Result.fail(CPErrors.Global.CPC_UNAVAILABLE);
            }
            ServiceConfig config = configProvider.getConfig();
            log.info("Connected and sending config (configDateMs={}).", config.configDateMs.getValue());

            logConfigChanges("syncConfigWithAuthority");

            Long configDate = config.configDateMs.getValue();
            // A missing or zero date means the config was never negotiated with the authority, so
            // nothing is sent.
            if (configDate != null && configDate != 0) {

                // Changed user home paths override the path set lock on the authority.
                boolean containsUserHomeUpdates = config.serviceBackup.backup.backupSets.shouldOverrideLockForChangedUserHome();
                if (containsUserHomeUpdates) {
                    log.info("Sending config with updated user home paths to authority.");
                }

                String configXml = config.toXmlString();
                CPCStoreConfigMessage request = new CPCStoreConfigMessage(config.configDateMs.getValue(), configXml,
                        containsUserHomeUpdates || forceUpdatePathSet);
                BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage> requester = getBlockingRequester(cpcPeer, request);
                CPCConfigResponseMessage response = requester.sendAndBlock();

                // A null response is reported as a disconnect only when the requester says so.
                // Every other failure to get a response is reported as a timeout.
                if (response == null) {
                    boolean disconnected = (requester.getResult() == BlockingRequester.Result.DISCONNECT);

                    Result result = disconnected ? Result.disconnect() : Result.timeout();
                    log.info("Failed sending CPCStoreConfigMessage, result={}, requester.getResult={}", result,
                            requester.getResult());

                    return result;
                } else {
                    boolean conflicting = response.contains(CPErrors.Config.CONFLICTING_CONFIG);
                    // Fail unless success or only a conflicting config error
                    if (!response.isSuccess() && !conflicting) {
                        return Result.fail(response.errorSet()); // bailing!
                    }
                    updateConfig(response.getConfigXml(), response.getConfigDate(), conflicting, false,
                            "syncConfigWithAuthority");

                    if (!conflicting)
                        return Result.success();

                    // If our config is conflicting, lets try to resolve it.
                    // The responded config has been applied as our config.
                    // Then we increment its date by 1 and resend.
                    if (conflictResolutionAttempts < MAX_CONFLICT_REATTEMPTS) {
                        conflictResolutionAttempts++;
                        log.info("Server returned a conflicting config (configDateMs={}), making resolution attempt {}.",
                                config.configDateMs.getValue(), conflictResolutionAttempts);
                        // The authority's config was applied above, so the resend carries that
                        // config dated one millisecond later.
                        config.incrementConfigDate(1);
                        return syncConfigWithAuthority();
                    } else {
                        return Result.fail(CPErrors.Config.CONFLICTING_CONFIG);
                    }
                }

            } else {
                log.info("Unable to sync config with authority, no config date. We likely haven't initially negotiated config with server.");
                return Result.fail(CPErrors.Config.INVALID_CONFIG);
            }
        }
    }

    /**
     * Runnable used to process the config from an update with auth msg.
     * This can be used safely in other ways than auth updates by setting the
     * appropriate configDate, adopting, and caller values.
     */
    private class UpdateConfigFromXml implements Runnable {
        private final String configXml;
        private final Long configDate;
        private final boolean conflicting;
        private final boolean adopting;
        private final String caller;

        private UpdateConfigFromXml(String configXml, Long configDate, boolean conflicting, boolean adopting, String caller) {
            this.configXml = configXml;
            this.configDate = configDate;
            this.conflicting = conflicting;
            this.adopting = adopting;
            this.caller = caller;
        }

        @Override
        public void run() {
            log.info("START UpdateConfigFromXml");
            try {
                updateConfig(configXml, configDate, conflicting, adopting, caller);
            } catch (Throwable e) {
                log.error("Unable to update config, {}", e.getMessage(), e);
            }
            log.info("COMPLETE UpdateConfigFromXml");
        }
    }

    /**
     * Job used to apply the default config xml from the authority.
     */
    private class ApplyDefaultConfigFromXml implements Runnable {
        private final String configXml;
        private final String caller;

        private ApplyDefaultConfigFromXml(String configXml, String caller) {
            this.configXml = configXml;
            this.caller = caller;
        }

        @Override
        public void run() {
            log.info("START ApplyDefaultConfigFromXml", caller);
            try {
                String defaultBackupSetName = CPText.getString("Settings.Backup.defaultBackupSetName",
                        app.getMyComputer().getName());
                // The default config is persisted before the change is logged and the UI is told.
                configProvider.getConfig().applyDefaultConfig(configXml, defaultBackupSetName);
                configProvider.persist();
                logConfigChanges("applyDefaultConfigFromXml/" + caller);
                app.getUI().sendConfigResponse(null);

            } catch (Throwable t) {
                log.error("Unable to apply config", caller, t.getMessage(), t);
            }
            log.info("COMPLETE ApplyDefaultConfigFromXml", caller);
        }
    }

    /**
     * Class for returning a result.
     */
    public static class Result {
        private enum Status {
            Success, Timeout, Disconnect, Fail;
        }

        private final Status status;
        private final Set<Enum<?>> errors;

        private Result(Status status, Set<Enum<?>> errors) {
            this.status = status;
            // Null errors become an empty set, so getErrors() never returns null.
            if (errors == null) {
                this.errors = Collections.emptySet();
            } else {
                this.errors = errors;
            }
        }

        public static Result success() {
            return new Result(Status.Success, null);
        }

        public static Result timeout() {
            return new Result(Status.Timeout, null);
        }

        public static Result disconnect() {
            return new Result(Status.Disconnect, null);
        }

        public static Result fail(Enum<?> error) {
            Set<Enum<?>> errors = new HashSet<Enum<?>>();
            errors.add(error);
            return new Result(Status.Fail, errors);
        }

        /**
         * The given set is kept as passed, not copied.
         */
        public static Result fail(Set<Enum<?>> set) {
            return new Result(Status.Fail, set);
        }

        public boolean isSuccess() {
            return Status.Success.equals(status);
        }

        public boolean isTimeout() {
            return Status.Timeout.equals(status);
        }

        public boolean isDisconnect() {
            return Status.Disconnect.equals(status);
        }

        public boolean isFail() {
            return Status.Fail.equals(status);
        }

        public Set<Enum<?>> getErrors() {
            return errors;
        }

        @Override
        public String toString() {
            return "Result [status=" + status + ", errors=" + errors + "]";
        }

    }

}
