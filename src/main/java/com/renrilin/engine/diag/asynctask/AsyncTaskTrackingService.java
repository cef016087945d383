package com.renrilin.engine.diag.asynctask;

import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A service that can be used to assist in tracking the progression of asynchronous tasks.
 * It should be used when an asynchronous task needs to be tracked and needs to know if has finished or has expired.
 * Expiration is important when tasks can run nearly indefinitely.
 *
 * The primary call is `generateTaskMonitor()`, which will return an AsyncTaskStatus which can be used to track the status of the task.
 * <p>
 * TODO
 * <p>
 * - Persist objects so that state isn't lost between restarts.
 * - Resume tracking objects on startup (unless we'd cause restart loops)
 *
 */
@AuthScope
public class AsyncTaskTrackingService extends AbstractIdleService implements IEngineDiagResponder, IAsyncTaskTrackingService {

    private static final Logger log = LoggerFactory.getLogger(AsyncTaskTrackingService.class);
    private final EventBus engineEventBus;
    private final ScheduledExecutorService executorService;
    private final Cache<Long, AsyncTaskStatus> monitoredTasks;

    @PropertyContainer
    public static class Config {
        /**
         * Default 300 s, which is 300000 ms. It is read on each generateTaskMonitor call, so a
         * change applies to tasks created afterwards.
         */
        @Property(name = "v3.diag.asynctask.run.duration", defaultValue = "300", requiresRestart = false)
        @PropertyDescription("The maximum number of seconds a task is expected to run.  Exceeding this duration will " +
            "cause it to be expired."
        )
        public static TimeProperty ASYNC_TASK_RUN_DURATION = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Default 600 s, which is longer than the 300 s run duration. An expired task therefore
         * stays listed as EXPIRED in the cache for roughly 300 s more.
         */
        @Property(name = "v3.diag.asynctask.monitor.lifetime", defaultValue = "600", requiresRestart = false)  // 10 minutes
        @PropertyDescription("The max duration AsyncTaskTrackingService will cache/track an async task.")
        public static TimeProperty ASYNC_TASK_MONITOR_LIFETIME = TimeProperty.create(TimeUnit.SECONDS);
    }

    @Inject
    AsyncTaskTrackingService(@Named("v3Engine") EventBus engineEventBus) {
        this(engineEventBus, Optional.empty());
    }

    /**
     * Callers can supply their own scheduler. Otherwise one daemon thread runs every expiry timer.
     */
    AsyncTaskTrackingService(EventBus engineEventBus, Optional<ScheduledExecutorService> executor) {
        this.engineEventBus = engineEventBus;

        // Keeps at most 1000 statuses, each for the lifetime after its put. The size bound can
        // evict earlier. The lifetime is read once here, so later property changes do not affect
        // this cache.
        monitoredTasks = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(Config.ASYNC_TASK_MONITOR_LIFETIME.getMillis(), TimeUnit.MILLISECONDS)
            .build();

        this.executorService = executor.orElseGet(() -> {
            return Executors.newSingleThreadScheduledExecutor(new AsyncTaskTrackerThreadFactory());
        });
    }

    /**
     * Generates a new AsyncTaskStatus with the default expiration.
     *
     * @return a new AsyncTaskStatus to monitor the task.
     */
    @Override
    public AsyncTaskStatus generateTaskMonitor() {
        return generateTaskMonitor(Optional.empty());
    }

    /**
     * Generates and tracks an AsyncTaskStatus.
     *
     * @param taskExpiresAfterMs (optional) Number of milliseconds until the task is expired. i.e. the time that the task can be running before it's expected to finish.
     * @return a new AsyncTaskStatus
     */
    @Override
    public AsyncTaskStatus generateTaskMonitor(Optional<Long> taskExpiresAfterMs) {
        // Example: Optional.of(5000L) expires the task after 5 s, while an empty Optional uses the
        // configured run duration in milliseconds.
        long taskExpirationMs = taskExpiresAfterMs.orElse(Config.ASYNC_TASK_RUN_DURATION.getMillis());
        AsyncTaskStatus taskStatus = new AsyncTaskStatus(engineEventBus, executorService, taskExpirationMs);
        // The put happens after construction, so the expiry timer is already running. The cache
        // lifetime counts from this put.
        monitoredTasks.put(taskStatus.getTaskId(), taskStatus);
        return taskStatus;
    }

    /**
     * @param taskId id of the tracked task
     * @return The state of the task, EXPIRED if the task is no longer tracked.
     */
    @Override
    public AsyncTaskState getTaskMonitor(long taskId) {
        // Evicted ids and ids never issued both give null here, and both are reported as EXPIRED.
        AsyncTaskStatus task = monitoredTasks.getIfPresent(taskId);
        if (task == null) {
            log.debug("Unable to find monitored task with taskId={}, returning EXPIRED", taskId);
            return AsyncTaskState.EXPIRED;
        }
        return task.taskState;
    }

    @Override
    protected void startUp() throws Exception {
        log.debug("STARTING");
        Stopwatch sw = Stopwatch.createStarted();
        // Registering lets handleServiceReadyEvent receive the transition events that statuses
        // post on this bus.
        engineEventBus.register(this);
        log.info("STARTED {} in {}", this.getClass().getSimpleName(), sw);
    }

    @Override
    protected void shutDown() throws Exception {
        log.debug("STOPPING");
        Stopwatch sw = Stopwatch.createStarted();
        engineEventBus.unregister(this);
        log.info("STOPPED {} in {}", this.getClass().getSimpleName(), sw);
    }

    /**
     * Receives every AsyncTaskTransitionEvent posted on the engine bus and only logs it.
     */
    @Subscribe
    public void handleServiceReadyEvent(AsyncTaskTransitionEvent event) {
        // Not implemented yet.
        log.trace("Received AsyncTaskTransition event={}", event);
    }

    private static class AsyncTaskTrackerThreadFactory implements ThreadFactory {
        private final AtomicLong threadId = new AtomicLong(0);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("AsyncTaskTracker-" + threadId.getAndIncrement());
            // Daemon threads keep pending expiry timers from holding the JVM open.
            t.setDaemon(true);
            return t;
        }

    }

    @Override
    public JsonElement getDiagnostics() {
        JsonObject diagObj = new JsonObject();
        JsonArray taskArray = new JsonArray();
        // Iteration over the cache's map view tolerates concurrent puts and evictions. Each task
        // becomes one single-key object, for example {"123":"STARTED"}.
        Iterator<Map.Entry<Long, AsyncTaskStatus>> it = monitoredTasks.asMap().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, AsyncTaskStatus> entry = it.next();
            JsonObject taskObject = new JsonObject();
            taskObject.addProperty(entry.getKey().toString(), entry.getValue().getTaskState().toString());
            taskArray.add(taskObject);
        }

        diagObj.add("Tasks", taskArray);
        diagObj.addProperty("AsyncTaskLifetimeMs", Config.ASYNC_TASK_MONITOR_LIFETIME.getMillis());
        diagObj.addProperty("AsyncTaskRunDurationMs", Config.ASYNC_TASK_RUN_DURATION.getMillis());

        return diagObj;
    }

}
