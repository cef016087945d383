/*
 * Manages one restore tool connection per user name, where each tool is launched by the UI and
 * connects back over a pipe. A caller asks for a proxy through getRestoreToolProxy; if none is
 * cached, a request context is stored and a launch message carrying the pipe paths goes to a UI
 * web-socket session. When the tool connects, a pipe thread moves the user from the
 * pending-request cache into the proxy cache and passes the proxy to the waiting consumer. A
 * background task re-sends pending launch requests under a per-user throttle and runs cache
 * expiry, and a separate keep-alive task drops proxies that stop answering. Both caches live in
 * one synchronized holder so that checks and updates spanning the two stay consistent.
 */
package com.renrilin.service.restoretool;

import com.ixlatra.service.ui.UIConnectedEvent;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.message.IWebSocketEventMessage;
import com.ixlatra.service.ui.message.LaunchRestoreToolMessage;
import com.renrilin.backup.handler.restoretool.IRestoreToolService;
import com.renrilin.backup.handler.restoretool.RestoreToolException;
import com.renrilin.backup.handler.restoretool.RestoreToolProxy;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.pipe.IPipe;
import com.renrilin.os.pipe.PipeFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.setting.BooleanSetting;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * This class manages the creation and disposal of RestoreToolProxy objects for individual restore tools, one per userName.
 * Restore tools are launched through the UI, so getting a restore tool is an async operation.
 * <p>
 * For each userName, this service maintains a cache of pending start requests, and a cache of restore tool proxies that are
 * created once a restore tool connects.
 * <p>
 * This service is responsible for:
 * <ul>
 * <li>asking the UI to launch new restore tools when requested
 * <li>creating the pipe used to connect to the restore tools
 * <li>sending the pipe paths along with the launch request
 * <li>tracking and managing cached restore tool proxies, including keep-alives
 * </ul>
 */
@AuthScope
public class RestoreToolService extends AbstractIdleService implements IAuthorizedService, IRestoreToolService, IEngineDiagResponder {

    /**
     * Passed to the logger factory so every log line from this service carries this prefix.
     */
    private static final String RESTORE_TOOL_PREFIX = "RESTORE TOOL:: ";
    private final static Logger log = LoggerFactory.getLogger(RestoreToolService.class, RESTORE_TOOL_PREFIX);

    @PropertyContainer
    public static final class Config {
        /**
         * Minimum gap between launch requests sent for the same user; the send task runs at half
         * this period, so with the default 300 seconds it wakes every 150 seconds.
         */
        @Property(name = "c42.restore.tool.service.request.interval.seconds", defaultValue = "300", requiresRestart = true)
        @PropertyDescription("The interval to send start restore tool requests.")
        public static final TimeProperty REQUEST_INTERVAL = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Fixed delay between keep-alive rounds over all cached proxies, and also the first
         * round's start delay.
         */
        @Property(name = "c42.restore.tool.keep.alive.interval.seconds", defaultValue = "10", requiresRestart = true)
        @PropertyDescription("The interval to send keep alive messages to the restore tool.")
        public static final TimeProperty KEEP_ALIVE_INTERVAL = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Lifetime of a pending launch request counted from its creation; with the default 1440
         * minutes, a tool that has not connected within 24 hours causes the consumer to receive
         * null.
         */
        @Property(name = "c42.restore.tool.max.request.duration.minutes", defaultValue = "1440", requiresRestart = true)
        @PropertyDescription("The max time to keep a restore tool request around.")
        public static final TimeProperty MAX_REQUEST_DURATION = TimeProperty.create(TimeUnit.MINUTES);
    }

    /**
     * Holds the settings key whose value is copied into the shared write-permission enforcement
     * flag; it defaults to true.
     */
    public static final class RestoreToolSettings {
        public static final BooleanSetting WRITEPERMISSION_ENFORCEMENT_ENABLED =
                new BooleanSetting("device_engine_writepermission_enforcement_enabled", true);
    }

    private static final String BACKGROUND_THREAD_NAME = "restore-tool-background-%d";
    private static final String KEEPALIVE_THREAD_NAME = "restore-tool-keepalive-%d";
    /**
     * Single daemon thread that runs launch-request sends and is also handed to every proxy, so
     * this work is serialized and never keeps the process alive.
     */
    private final ScheduledExecutorService backgroundExecutor = MoreExecutors.listeningDecorator(
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat(BACKGROUND_THREAD_NAME)
                    .setDaemon(true)
                    .build()));
    /**
     * Kept apart from the background executor so a slow keep-alive round cannot delay launch
     * requests, and so shutdown can wait for keep-alives alone.
     */
    private final ScheduledExecutorService keepAliveExecutor = MoreExecutors.listeningDecorator(
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat(KEEPALIVE_THREAD_NAME)
                    .setDaemon(true)
                    .build()));

    private final UIController ui;
    private final PipeFactory pipeFactory;
    private final ISettingsManager settingsMgr;
    private final EventBus systemEventBus;

    /**
     * Sole owner of both the proxy cache and the pending-request cache; all access goes through
     * its synchronized methods.
     */
    private final RestoreToolProxyCache proxyCache;

    private final AgentPaths agentPaths;

    /**
     * Checked by the keep-alive loop so a round in progress stops early once shutDown has run.
     */
    private volatile Boolean shutdown = false;

    @Inject
    public RestoreToolService(UIController ui, ISettingsManager settingsMgr, EventBus systemEventBus, AgentPaths agentPaths) {
        // Passing a null ticker makes pending-request expiry use the cache library's default
        // system clock.
        this(ui, null, new PipeFactory(), settingsMgr, systemEventBus, agentPaths);
    }

    /**
     * Allows a custom ticker and pipe factory; a non-null ticker drives expiry of pending requests
     * in place of the system clock.
     */
    public RestoreToolService(UIController ui, Ticker ticker, PipeFactory pipeFactory, ISettingsManager settingsMgr, EventBus systemEventBus, AgentPaths agentPaths) {
        this.ui = ui;
        this.pipeFactory = pipeFactory;

        this.settingsMgr = Objects.requireNonNull(settingsMgr);
        this.systemEventBus = Objects.requireNonNull(systemEventBus);

        // Cache of proxies and pending start requests
        proxyCache = new RestoreToolProxyCache(ticker);

        // Location in which pipes are created
        this.agentPaths = agentPaths;

        // Run the task to send requests for new proxies more frequently, so that if there is a pending request, it is re-sent as soon as permitted by the send throttle.
        SendRequestTask sendTask = new SendRequestTask();
        // Runs at half the request interval so a pending request is re-sent soon after its
        // throttle window opens; with a 300-second interval, the first send at t=0 is refused at
        // t=150 and repeated at about t=300.
        backgroundExecutor.scheduleWithFixedDelay(
                sendTask,
                Config.REQUEST_INTERVAL.getValueAsPrimitive() / 2,
                Config.REQUEST_INTERVAL.getValueAsPrimitive() / 2,
                Config.REQUEST_INTERVAL.getDefinedUnit());

        // Scheduled in the constructor, so keep-alives start at construction rather than in
        // startUp.
        KeepAliveTask keepAliveTask = new KeepAliveTask();
        keepAliveExecutor.scheduleWithFixedDelay(
                keepAliveTask,
                Config.KEEP_ALIVE_INTERVAL.getValueAsPrimitive(),
                Config.KEEP_ALIVE_INTERVAL.getValue(),
                Config.KEEP_ALIVE_INTERVAL.getDefinedUnit());

        // Both periodic tasks are already scheduled at this point.
        log.debug("RestoreToolService created");
    }

    /**
     * Called once a restore tool has connected to the pipe. Caches a new proxy for the pipe's user and hands it to the
     * pending request's result function, if there is a pending request.
     */
    @Override
    public Boolean addRestoreToolProxy(IPipe pipe) {
        // Runs on the pipe's connection thread once the tool has connected; the proxy is built
        // before taking the cache lock.
        RestoreToolProxy proxy = createRestoreToolProxy(pipe);
        // Moving the user from pending to cached is done under one lock; any proxy already cached
        // for the user is replaced, and the removal listener terminates it.
        RestoreToolRequestContext context = proxyCache.addProxyForPendingRequest(pipe.getUserName(), proxy);

        // The context is null when the request already expired or was never made; the proxy is
        // still cached for later callers but no consumer is notified.
        if (context != null) {
            // Runs the first requester's consumer on the pipe thread, outside the cache lock.
            context.resultFunction.accept(proxy);
        }
        // The result is true in every case, including when no request was pending.
        return true;
    }

    /**
     * Returns a proxy to access a restore tool.
     * <p>
     * If no proxy exists yet, a launch of a new restore tool is requested and null is returned; the result function later
     * receives the new proxy, or null if the request expires.
     *
     * @param userName the user requesting this proxy
     * @return the cached restore tool proxy, or null if none exists yet
     */
    @Override
    public RestoreToolProxy getRestoreToolProxy(String userName, Consumer<RestoreToolProxy> resultFunction) {
        // Besides the lookup, this stores an empty request context when neither a proxy nor a
        // context exists, so requestNewRestoreTool below finds one.
        RestoreToolProxy proxy = proxyCache.getProxyOrCreateContext(userName);

        if (proxy == null) {
            // Only the first requester's consumer is stored; a second call for the same user while
            // a request is pending gets null and its consumer is not retained.
            requestNewRestoreTool(userName, resultFunction);
        }

        log.trace("RestoreToolProxy {} for userName {} proxy={}", (proxy == null ? "not found" : "found"), userName, proxy);
        return proxy;
    }

    /**
     * Removes the cached proxy for the user, unless the cached proxy is no longer the given old proxy.
     */
    public void removeRestoreToolProxy(String userName, RestoreToolProxy oldProxy) {
        // A null old proxy removes whatever is cached; a non-null one removes only if it is still
        // the cached instance, so a newer proxy that replaced it survives.
        proxyCache.removeIfPresent(userName, oldProxy);
    }

    /**
     * Delivered through the system event bus once startUp has registered this service.
     */
    @Subscribe
    public void handleUIConnectedEvent(UIConnectedEvent event) {
        // Compares class identity, so only web-socket event connections trigger a resend.
        if (event.getMessageTypeKey() == IWebSocketEventMessage.class) {
            log.debug("New connection: {}", event.getMessageTypeKey().getSimpleName());
            // Clears the throttle so every pending request is sent to the newly connected UI at
            // once rather than waiting up to a full request interval.
            SendRequestTask sendTask = new SendRequestTask(true);
            backgroundExecutor.schedule(sendTask, 0, TimeUnit.SECONDS);
        }
    }

    RestoreToolRequestContext getRestoreToolRequestContext(String userName) {
        return proxyCache.getRequestContext(userName);
    }

    /**
     * Init the context and, if it was not already initialized, send a request to have a new tool launched.
     */
    private void requestNewRestoreTool(String userName, Consumer<RestoreToolProxy> resultFunction) {
        // The context was stored by getProxyOrCreateContext just before; if it has already expired
        // and is gone, requireNonNull throws a NullPointerException.
        RestoreToolRequestContext context = getRestoreToolRequestContext(userName);
        Objects.requireNonNull(context);

        // initialize succeeds once per context, so a single launch message goes out per pending
        // request from this path, and later resends come from the send task.
        boolean newlyInitialized = context.initialize(userName, resultFunction);
        if (newlyInitialized) {
            // Create new request
            log.debug("New request for restore tool with userName={}", userName);
            sendLaunchRestoreToolMessage(context);
        } else {
            log.debug("Request already outstanding for new restore tool with userName={}", userName);
        }

    }

    /**
     * Each early return leaves the request pending; the send task retries it later.
     */
    private void sendLaunchRestoreToolMessage(RestoreToolRequestContext context) {

        // Without a connected web-socket UI, nothing is sent and no pipe is created.
        if (!ui.isConnected(IWebSocketEventMessage.class)) {
            return;
        }

        // Creates the pipe and its connection thread on first use, and reuses the same pipe on
        // resends so the tool connects to paths it has already been given.
        IPipe pipe = context.getOrCreatePipe();
        if (pipe == null) {
            log.info("Not sending request; no pipe available");
            return;
        }

        // Refuses when a send is in progress or the last successful send was less than one request
        // interval ago.
        if (!context.startSendRequest()) {
            return;
        }

        boolean sent = false;
        try {
            LaunchRestoreToolMessage request = new LaunchRestoreToolMessage(pipe.getUserName(), pipe.getRequestPath(), pipe.getResponsePath());
            // The send result decides whether the throttle window restarts.
            sent = ui.sendToRandomWebSocketEventSession(request);
        } finally {
            log.info("Request for new restore tool {}. userName={}, requestPath={}, responsePath={}",
                    sent ? "sent" : "not sent",
                    pipe.getUserName(),
                    pipe.getRequestPath(),
                    pipe.getResponsePath());
            // In the finally block so the sending flag is cleared even if building or sending the
            // message throws; otherwise the context would refuse every later send.
            context.finishSendRequest(sent);
        }
    }

    @Override
    protected void startUp() throws Exception {
        // The enforcement flag is loaded before registering for events, so a settings change
        // arriving after registration is not overwritten by this initial load.
        loadEnableWritePermissionsEnforcement();
        systemEventBus.register(this);
        shutdown = false;
    }

    @Override
    protected void shutDown() throws Exception {
        // Unregistered first so UI and settings events stop arriving while the executors stop.
        systemEventBus.unregister(this);
        // Stops a keep-alive round in progress after its current proxy.
        shutdown = true;

        backgroundExecutor.shutdown();

        keepAliveExecutor.shutdown();
        // Waits up to ten seconds for the keep-alive thread so it is not sending on proxies while
        // they are closed below; the background executor is not awaited.
        keepAliveExecutor.awaitTermination(10, TimeUnit.SECONDS);

        // Closes waiting pipes and proxies after the executors have been told to stop.
        proxyCache.shutdown();
    }

    /**
     * Cache expiry is applied lazily by the cache library, so this forces expired pending requests
     * to be removed and their listener to fire even when no user is looked up.
     */
    protected void cleanUpCache() {
        proxyCache.cleanUp();
    }

    /**
     * Factory method to create a restore tool proxy.
     */
    protected RestoreToolProxy createRestoreToolProxy(IPipe pipe) {
        // Overridable factory; every proxy shares the service's background executor.
        return new RestoreToolProxy(pipe, backgroundExecutor);
    }

    @Subscribe
    public void onSettingsChanged(SettingsUpdateNotification event) {
        // Only a change to the write-permission setting causes a reload.
        if (event.hasSettingChanged(RestoreToolSettings.WRITEPERMISSION_ENFORCEMENT_ENABLED)) {
            loadEnableWritePermissionsEnforcement();
        }
    }

    // Context for requests to startup new restore tools. Tracks per-userName status and throttles sends.
    class RestoreToolRequestContext {
        /**
         * Reused across resends and set back to null by closePipe, which lets getOrCreatePipe
         * build a fresh pipe.
         */
        private IPipe pipe;
        /**
         * While alive, this thread is blocked waiting for the tool to connect, and no second pipe
         * is created.
         */
        private Thread pipeThread;
        /**
         * Null marks a context that initialize has not yet claimed.
         */
        private String userName = null;
        /**
         * Zero means no send has succeeded yet, so the first send passes the throttle because the
         * elapsed time equals the current epoch milliseconds.
         */
        private long lastRequestTime = 0;
        private Consumer<RestoreToolProxy> resultFunction;
        /**
         * True only between startSendRequest and finishSendRequest, which keeps two sends for one
         * user from running at once.
         */
        private boolean sending = false;

        public RestoreToolRequestContext() {
        }

        /**
         * Close failures are only logged, and the field is cleared in every case so a later send
         * can create a new pipe.
         */
        public synchronized void closePipe() {
            if (pipe != null) {
                try {
                    pipe.close();
                } catch (Exception e) {
                    log.debug("Exception while closing pipe: {}", e.getMessage());
                }
                pipe = null;
            }
        }

        public synchronized IPipe getPipe() {
            return pipe;
        }

        public synchronized void setPipe(IPipe newPipe) {
            pipe = newPipe;
        }

        /**
         * Keyed on userName being unset, so only the first call stores its consumer and returns
         * true.
         */
        public synchronized boolean initialize(String userName, Consumer<RestoreToolProxy> resultFunction) {
            if (this.userName != null) {
                return false;
            }
            this.userName = userName;
            this.resultFunction = resultFunction;
            return true;
        }

        public synchronized boolean isSending() {
            return sending;
        }

        /**
         * Not synchronized on its own; startSendRequest calls it while holding the lock.
         */
        public long getElapsedRequestTimeMillis() {
            return Time.getNowInMillis() - lastRequestTime;
        }

        private synchronized IPipe getOrCreatePipe() {
            // Requires both no pipe and no live connection thread; a closed pipe whose thread has
            // ended can therefore be recreated on the next send.
            if (pipe == null && (pipeThread == null || !pipeThread.isAlive())) {
                log.debug("Creating pipe");
                // Create pipe
                try {
                    // A generated unique id in the name gives each attempt its own pipe paths.
                    IPipe newPipe = pipeFactory.CreatePipe(agentPaths.getAppDataDirectory().toFile(), userName, "restore-pipe-" + UniqueId.generateId());
                    setPipe(newPipe);
                    // Blocks on its own thread until the tool connects, then hands the pipe to
                    // addRestoreToolProxy, which caches the proxy and notifies the requester.
                    pipeThread = new Thread(() -> {
                        try {
                            log.debug("Connecting pipe={}", newPipe.getRequestPath());
                            newPipe.waitForConnection();
                            log.debug("Connected to pipe");
                            addRestoreToolProxy(newPipe);
                        } catch (IOException e) {
                            log.warn("Failed to create pipe for restore tool connection. error={}", e.getMessage());
                            // On a failed connection the pipe is closed and cleared, so the next
                            // send creates a new one.
                            closePipe();
                        }
                    });
                    pipeThread.setDaemon(true);
                    pipeThread.start();
                } catch (IOException e) {
                    log.warn("Failed to create pipe for restore tool connection. userName={}, error={}", userName, e.getMessage());
                }
            }
            // May be null when creation failed or a previous connection thread is still running
            // without a pipe.
            return pipe;
        }

        public Thread getPipeThread() {
            return pipeThread;
        }

        /**
         * Claims the send slot only when no send is in flight and at least one request interval
         * has passed; for example, 200 seconds after a sent request with a 300-second interval it
         * returns false.
         */
        public synchronized boolean startSendRequest() {
            boolean okToSend = false;
            if (sending) {
                log.debug("Not sending request; request already outstanding");
            } else {
                long elapsedTime = getElapsedRequestTimeMillis();
                okToSend = elapsedTime >= Config.REQUEST_INTERVAL.getMillis();
                if (okToSend) {
                    sending = true;
                } else {
                    log.debug("Not sending request; too soon, elapsedTimeMilliseconds={}, requestInteval={}", elapsedTime, Config.REQUEST_INTERVAL.getMillis());
                }
            }
            return okToSend;
        }

        /**
         * Only a successful send restarts the throttle window, so a failed send can be retried on
         * the next task run.
         */
        public synchronized void finishSendRequest(boolean sent) {
            sending = false;
            if (sent) {
                lastRequestTime = Time.getNowInMillis();
            }
        }
    }

    /**
     * Cache of restore tool proxies that are ready for use, and of pending start requests, keyed by userName.
     * Proxies are removed when keep-alives fail; pending start requests expire after MAX_REQUEST_DURATION.
     */
    private class RestoreToolProxyCache {
        /**
         * Has no expiry; entries leave only through explicit invalidation or replacement, each of
         * which terminates the removed proxy through the listener.
         */
        private final Cache<String, RestoreToolProxy> proxyCache;
        /**
         * Expires a fixed time after insertion; since an existing context is never put again,
         * resends do not extend its lifetime.
         */
        private final Cache<String, RestoreToolRequestContext> pendingStartRequests;

        public RestoreToolProxyCache(Ticker ticker) {
            CacheBuilder<String, RestoreToolProxy> proxyCacheBuilder =
                    CacheBuilder.newBuilder()
                            .removalListener(new RestoreToolCacheRemovalListener());

            proxyCache = proxyCacheBuilder.build();

            CacheBuilder<String, RestoreToolRequestContext> pendingStartRequestsBuilder =
                    CacheBuilder.newBuilder()
                            .expireAfterWrite(Config.MAX_REQUEST_DURATION.getValueAsPrimitive(), Config.MAX_REQUEST_DURATION.getDefinedUnit())
                            .removalListener(new RestoreToolStartRemovalListener());

            // A null ticker leaves the cache library's default clock in place.
            if (ticker != null) {
                pendingStartRequestsBuilder.ticker(ticker);
            }
            pendingStartRequests = pendingStartRequestsBuilder.build();
        }

        /**
         * Synchronized so the identity check and the invalidation cannot be split by a concurrent
         * add of a new proxy.
         */
        synchronized void removeIfPresent(String userName, RestoreToolProxy oldProxy) {
            RestoreToolProxy currentProxy = proxyCache.getIfPresent(userName);
            // Compared by reference; a proxy replaced since the caller took its snapshot is left
            // in the cache.
            if (oldProxy != null && currentProxy != oldProxy) {
                log.trace("Not removing stale proxy for userName={}, currentProxy={}", userName, currentProxy);
            } else {
                log.trace("Removing proxy for userName={}, currentProxy={}", userName, currentProxy);
                // Triggers the removal listener, which tries to terminate the removed proxy
                // gracefully.
                proxyCache.invalidate(userName);
            }
        }

        /**
         * Checking both caches under one lock ensures a user never gets two contexts and never
         * gets a context while a proxy is cached.
         */
        synchronized RestoreToolProxy getProxyOrCreateContext(String userName) {
            RestoreToolProxy proxy = proxyCache.getIfPresent(userName);
            if (proxy == null) {
                RestoreToolRequestContext context = pendingStartRequests.getIfPresent(userName);
                if (context == null) {
                    pendingStartRequests.put(userName, new RestoreToolRequestContext());
                    log.debug("Proxy and context do not exist; creating new context; userName={}", userName);
                } else {
                    log.debug("Proxy does not exist but context does; userName={}", userName);
                }
            }
            return proxy;
        }

        /**
         * Always caches the given proxy, even with warnings logged for an existing proxy or a
         * missing request.
         */
        synchronized RestoreToolRequestContext addProxyForPendingRequest(String userName, RestoreToolProxy proxy) {
            if (proxyCache.getIfPresent(userName) != null) {
                log.warn("Add for new restore tool called when proxy already exists. userName={}", userName);
            }

            RestoreToolRequestContext context = pendingStartRequests.getIfPresent(userName);
            if (context == null) {
                log.warn("Add for new restore tool without pending request.  userName={}", userName);
            }

            // Putting over an existing entry counts as a replacement, and the removal listener
            // terminates the old proxy.
            proxyCache.put(userName, proxy);
            // This explicit invalidation does not count as expiry, so the start listener neither
            // closes the now-connected pipe nor sends null to the consumer.
            pendingStartRequests.invalidate(userName);

            log.trace("Added new proxy for userName={}, proxy={}", userName, proxy);
            return context;
        }

        synchronized RestoreToolRequestContext getRequestContext(String userName) {
            return pendingStartRequests.getIfPresent(userName);
        }

        synchronized Map<String, RestoreToolProxy> getAllProxies() {
            // A copy, so the keep-alive task can remove answered entries from it without touching
            // the cache.
            return new HashMap<>(proxyCache.asMap());
        }

        synchronized ImmutableMap<String, RestoreToolRequestContext> getAllPendingRequests() {
            // A sorted, immutable snapshot, so the send task visits users in name order and is
            // unaffected by cache changes made while it runs.
            ImmutableSortedMap.Builder<String, RestoreToolRequestContext> builder = ImmutableSortedMap.naturalOrder();
            return builder.putAll(pendingStartRequests.asMap()).build();
        }

        synchronized void cleanUp() {
            proxyCache.cleanUp();
            pendingStartRequests.cleanUp();
        }

        /**
         * Pipes are closed before invalidation because the start listener only closes pipes on
         * expiry, not on explicit removal.
         */
        synchronized void shutdown() {
            pendingStartRequests.asMap().forEach((userName, context) -> context.closePipe());
            pendingStartRequests.invalidateAll();

            // Proxies are closed directly, and the invalidation that follows makes the listener
            // also attempt a graceful termination of each.
            proxyCache.asMap().forEach((userName, proxy) -> proxy.close());
            proxyCache.invalidateAll();

            cleanUp();
        }
    }

    /**
     * Runs for every removal cause, including replacement and explicit removal, and only logs a
     * failed termination.
     */
    private static class RestoreToolCacheRemovalListener implements RemovalListener<String, RestoreToolProxy> {

        @Override
        public void onRemoval(RemovalNotification<String, RestoreToolProxy> notification) {
            try {
                RestoreToolProxy proxy = notification.getValue();
                if (proxy != null) {
                    proxy.terminateGracefully();
                }
            } catch (IOException | ExecutionException | RestoreToolException e) {
                log.debug("Failed to terminate restore tool");
            }
        }

    }

    /**
     * Only expiry counts as a failed launch; removal after a successful connection or during
     * shutdown is ignored here.
     */
    private static class RestoreToolStartRemovalListener implements RemovalListener<String, RestoreToolRequestContext> {

        @Override
        public void onRemoval(RemovalNotification<String, RestoreToolRequestContext> notification) {
            log.debug("Removing pending restore tool request. userName={}", notification.getKey());
            RestoreToolRequestContext context = notification.getValue();

            // Expiry means no tool connected within the maximum request duration.
            if (context != null && notification.getCause() == RemovalCause.EXPIRED) {
                // Timed out waiting for a restore tool
                try {
                    context.closePipe();
                } catch (Exception e) {
                    log.debug("Failed to close pipe: ", e.getMessage());
                }
                // A null tells the waiting requester the launch failed; it runs on whichever
                // thread performed the cache maintenance.
                context.resultFunction.accept(null);
            }
        }
    }

    private class SendRequestTask implements Runnable {
        /**
         * When true, each context's throttle is reset before sending so pending requests go out
         * immediately.
         */
        final boolean overrideSendThrottle;

        SendRequestTask() {
            this.overrideSendThrottle = false;
        }

        SendRequestTask(boolean overrideSendThrottle) {
            this.overrideSendThrottle = overrideSendThrottle;
        }

        @Override
        public void run() {
            try {
                ImmutableMap<String, RestoreToolRequestContext> allPendingRequests = proxyCache.getAllPendingRequests();

                allPendingRequests.forEach((userName, context) -> {
                    if (overrideSendThrottle) {
                        // Setting zero makes the elapsed time huge, so startSendRequest passes
                        // unless a send is already in flight.
                        context.lastRequestTime = 0;
                    }
                    sendLaunchRestoreToolMessage(context);
                });
                // Forces lazy expiry each run, so timed-out requests notify their consumers
                // without waiting for a lookup.
                cleanUpCache();
            } catch (Throwable t) {
                log.warnWithDebugStack("Unexpected exception when processing launch requests: {}", t, t.getMessage());
            }
        }

    }

    private class KeepAliveTask implements Runnable {
        @Override
        public void run() {
            try {
                // Works on a copy so proxies are contacted without holding the cache lock.
                Map<String, RestoreToolProxy> allProxies = proxyCache.getAllProxies();

                // Stops as soon as shutdown is set; the copy then holds unanswered and unvisited
                // entries alike.
                for (Iterator<Map.Entry<String, RestoreToolProxy>> iter = allProxies.entrySet().iterator(); iter.hasNext() && !shutdown; ) {
                    try {
                        Map.Entry<String, RestoreToolProxy> e = iter.next();
                        e.getValue().sendKeepAlive();
                        // An entry is removed from the copy only after its keep-alive succeeds;
                        // for example, with proxies a, b and c where only b fails, the copy is
                        // left holding just b.
                        iter.remove();
                    } catch (IOException | ExecutionException | RestoreToolException err) {
                        log.info("Keep alive to restore tool failed.");
                    }

                }
                // Whatever remains did not answer the keep-alive
                allProxies.forEach(RestoreToolService.this::removeRestoreToolProxy);
            } catch (Throwable t) {
                log.warnWithDebugStack("Unexpected exception when processing keep-alive requests: {}", t, t.getMessage());
            }
        }

    }

    /**
     * Copies the general setting into the static flag declared on the service interface, which the
     * diagnostics below also read.
     */
    private void loadEnableWritePermissionsEnforcement() {
        boolean writePermissionsEnforcementEnabled = settingsMgr.getGeneralSetting(RestoreToolSettings.WRITEPERMISSION_ENFORCEMENT_ENABLED);
        IRestoreToolService.writePermissionEnforcementEnabled.set(writePermissionsEnforcementEnabled);
    }

    /**
     * Reports the current static enforcement flag as a single JSON property.
     */
    @Override
    public JsonElement getDiagnostics() {
        JsonObject diagObj = new JsonObject();
        diagObj.addProperty("IsWritePermissionsEnforcementEnabled", IRestoreToolService.writePermissionEnforcementEnabled.get());
        return diagObj;
    }
}
