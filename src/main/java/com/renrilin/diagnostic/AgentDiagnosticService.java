/*
 * Runs a background service that periodically refreshes OS statistics through the OSHI collector
 * and, on request, assembles a diagnostic report from JMX and OSHI readings that it returns as
 * JSON. startUp reads the work interval, registers for settings notifications and schedules the
 * periodic task. onSettingsChanged then reschedules or cancels that task when the collection flag
 * or the interval changes, and shutDown unregisters and stops the executor. Scheduling state is
 * changed under schedulingLock, and whether a task is scheduled decides whether a report includes
 * recent load history.
 */
package com.renrilin.diagnostic;

import com.ixlatra.common.CPVersion;
import com.ixlatra.service.event.IServiceEvent;
import com.renrilin.diagnostic.collectors.JmxCollector;
import com.renrilin.diagnostic.collectors.OshiCollector;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.setting.BooleanSetting;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.setting.TimeSetting;
import com.renrilin.utils.UniqueId;
import com.google.common.base.Stopwatch;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;

@AuthScope
public class AgentDiagnosticService extends AbstractIdleService implements IEngineDiagResponder, IAgentDiagnosticService {
  private static final Logger log = LoggerFactory.getLogger(AgentDiagnosticService.class);
  /**
   * Defaults to true, so background collection runs unless the setting turns it off.
   */
  public static final BooleanSetting DIAGNOSTIC_BACKGROUND_COLLECTION_ENABLED = new BooleanSetting("device_diagnostic_collection_enabled", true);
  /**
   * Fixed delay between periodic runs; the default of 180000 ms is three minutes.
   */
  public static final TimeSetting WORKCHECK_INTERVAL = new TimeSetting("device_diagnostic_workcheck_interval", TimeUnit.MILLISECONDS, 180000L);
  /**
   * Initial delay before the first run after each scheduling, with a default of 120000 ms (two
   * minutes), and it applies again whenever the task is restarted.
   */
  public static final TimeSetting WORKCHECK_STARTUP_GRACE_PERIOD = new TimeSetting(
      "device_diagnostic_workcheck_startup_grace_period", TimeUnit.MILLISECONDS, 120000L);

  /**
   * Holds the interval the current task was scheduled with, so comparing it against the setting
   * reveals whether a restart is needed.
   */
  private volatile long cachedWorkIntervalMillis;
  /**
   * Memoized so the setting is read at most once per supplier; onSettingsChanged swaps in a new
   * supplier so that the next get rereads it.
   */
  private volatile Supplier<Boolean> collectionEnabled;

  private final AgentEventBus<IServiceEvent> systemEventBus;
  private final ISettingsManager settingsManager;
  private final ScheduledExecutorService executorService;
  private final OshiCollector oshi;
  private final JmxCollector jmx;

  /**
   * Guards the scheduled flag and the future together, so a check-then-schedule or
   * check-then-cancel sequence cannot interleave with another.
   */
  private final Object schedulingLock;
  @GuardedBy("schedulingLock")
  private volatile boolean isWorkCheckTaskScheduled;
  @GuardedBy("schedulingLock") private ScheduledFuture<?> workCheckTask;

  /**
   * Generated once at class initialization, so every report from the same run shares this session
   * id while each report gets its own id.
   */
  public static final long SESSION_UID = UniqueId.generateId();

  @Inject()
  public AgentDiagnosticService(ISettingsManager settingsManager,
                                EventBus systemEventBus) {
    // Builds the default single-thread scheduler with daemon threads and fresh collectors.
    this(settingsManager, systemEventBus, Executors.newSingleThreadScheduledExecutor(new AgentDiagnosticThreadFactory()), new OshiCollector(), new JmxCollector());
  }

  /**
   * Accepts the executor and collectors directly, and requireNonNull makes construction fail at
   * once on any null argument.
   */
  AgentDiagnosticService(ISettingsManager settingsManager, EventBus systemEventBus, ScheduledExecutorService executorService, OshiCollector oshi, JmxCollector jmx) {
    this.cachedWorkIntervalMillis = WORKCHECK_INTERVAL.getDefaultValue(TimeUnit.MILLISECONDS);
    // The enabled setting is read lazily on the first get, not during construction.
    collectionEnabled = Suppliers.memoize(this::shouldCollectDiagnostics);

    this.isWorkCheckTaskScheduled = false;
    this.schedulingLock = new Object();

    this.settingsManager = Objects.requireNonNull(settingsManager);
    // Events reach this service only after startUp registers it, so no settings change is handled
    // before the service starts.
    this.systemEventBus = new AgentEventBus<>(systemEventBus);
    this.executorService = Objects.requireNonNull(executorService);
    this.oshi = Objects.requireNonNull(oshi);
    this.jmx = Objects.requireNonNull(jmx);
  }

  @Subscribe
  public void onSettingsChanged(SettingsUpdateNotification event) {
    // Only the two settings that affect scheduling trigger any work; other notifications are
    // ignored.
    if (event.hasSettingChanged(DIAGNOSTIC_BACKGROUND_COLLECTION_ENABLED) ||
        event.hasSettingChanged(WORKCHECK_INTERVAL)) {
      // A new memoized supplier discards the cached flag, so the get calls below read the updated
      // setting.
      collectionEnabled = Suppliers.memoize(this::shouldCollectDiagnostics);
      long workcheckInterval = settingsManager.getGeneralSetting(WORKCHECK_INTERVAL);
      log.info("Setting update detected. collectionEnabled={} workInterval={}ms", collectionEnabled.get(), workcheckInterval);
      // When enabled, this schedules a task or restarts it if the interval moved; when disabled,
      // it cancels any scheduled task.
      if (collectionEnabled.get()) {
        scheduleCollectionIfNecessary();
      } else {
        cancelCollectionIfNecessary();
      }
    }
  }

  void scheduleCollectionIfNecessary() {
    synchronized (schedulingLock) {
      // Example: a task runs every 180000 ms and the setting now says 60000 ms, so the task is
      // cancelled, the cache becomes 60000, and the block below schedules again with the grace
      // period followed by 60000 ms delays.
      if (isWorkCheckTaskScheduled) {
        long newWorkIntervalMillis = settingsManager.getGeneralSetting(WORKCHECK_INTERVAL);
        if (cachedWorkIntervalMillis != newWorkIntervalMillis) {
          log.debug("Scheduled time settings have changed, restarting collection task.");
          // Java monitors are reentrant, so cancelCollectionIfNecessary can take schedulingLock
          // again here without blocking.
          cancelCollectionIfNecessary(); // note: performed in scope of scheduling lock
          cachedWorkIntervalMillis = newWorkIntervalMillis;
        }
      }

      // Setting the flag under the same lock as this check ensures at most one task is scheduled
      // at a time.
      if (collectionEnabled.get() && !isWorkCheckTaskScheduled) {
        long gracePeriod = settingsManager.getGeneralSetting(WORKCHECK_STARTUP_GRACE_PERIOD);
        log.debug("Scheduling periodic work task gracePeriod={}ms, interval={}ms.", gracePeriod, cachedWorkIntervalMillis);
        workCheckTask = executorService.scheduleWithFixedDelay(this::periodicWork, gracePeriod, cachedWorkIntervalMillis, TimeUnit.MILLISECONDS);
        isWorkCheckTaskScheduled = true;
      }
    }
  }

  void periodicWork()  {
    // Every Throwable is caught because an exception escaping a fixed-delay task suppresses all
    // later runs of it.
    try {
      log.debug("periodic work task: updating recent OSHI stats & checking if diag report must be sent");
      oshi.updateRecentStatistics();
    }
    catch (Throwable t) {
      log.warnWithDebugStack("Unexpected throwable caught executing periodic work task", t);
    }
  }

  AgentDiagnosticReport getDiagnosticReport() {
    boolean recentHistoryAvailable;
    // Recent load data exists only while periodicWork is scheduled to refresh it, so the flag is
    // read under the lock to decide what the report may include.
    synchronized (schedulingLock) {
      recentHistoryAvailable = this.isWorkCheckTaskScheduled;
    }
    // Times the collection and assembly of the report for the log line below.
    Stopwatch sw = Stopwatch.createStarted();
    final JvmDiagnostics jvmDiagnostics = new JvmDiagnostics(
        jmx.getJavaVersion(),
        jmx.getJavaPlatformArch(),
        jmx.getLoadedClassCount(),
        jmx.getPeakThreadCount(),
        jmx.getThreadCount(),
        jmx.getHeapSizeUsedBytes(),
        jmx.getHeapSizeMaxBytes(),
        jmx.getHeapSizeCurrentBytes(),
        jmx.getNonHeapSizeUsedBytes(),
        jmx.getNonHeapSizeMaxBytes(),
        jmx.getNonHeapSizeCurrentBytes(),
        jmx.getObjectsRequiringFinalization(),
        jmx.getGCCount(),
        jmx.getGCTimeMillis(),
        jmx.getJITCompileTimeMillis());

    final AgentDiagnostics agentDiagnostics = new AgentDiagnostics(
        CPVersion.asString(),
        oshi.getAgentProcessDiagnostics(),
        jvmDiagnostics,
        Collections.emptyList());

    // Recent system load is included only when the periodic task was scheduled; otherwise that
    // slot is an empty list.
    final DeviceDiagnostics deviceDiagnostics = new DeviceDiagnostics(
        oshi.getCpuModel(),
        oshi.getOSBuild(),
        oshi.getUptimeMillis(),
        oshi.getProcessCount(),
        oshi.getThreadCount(),
        oshi.getOSBitness(),
        oshi.getTotalMemoryBytes(),
        oshi.getAvailableMemoryBytes(),
        oshi.getTotalSwapBytes(),
        oshi.getAvailableSwapBytes(),
        oshi.getCPUInterrupts(),
        oshi.getCPUContextSwitches(),
        oshi.getSystemLoad(OshiCollector.SystemLoadComparison.AGENT_START),
        oshi.getSystemLoad(OshiCollector.SystemLoadComparison.OS_BOOT),
        recentHistoryAvailable ? oshi.getSystemLoad(OshiCollector.SystemLoadComparison.RECENT) : Collections.emptyList(),
        oshi.getTopProcesses(),
        oshi.getPhysicalDisks(),
        oshi.getFileSystems()
    );

    // Each report gets a fresh id alongside the shared session id, and the reason is always
    // REQUESTED here.
    final AgentDiagnosticReport result = new AgentDiagnosticReport(
        String.valueOf(UniqueId.generateId()),
        String.valueOf(SESSION_UID),
        DiagnosticReportReason.REQUESTED,
        agentDiagnostics,
        deviceDiagnostics);
    sw.stop();
    log.info("created agent report, duration={}ms",  sw.elapsed(TimeUnit.MILLISECONDS));
    return result;
  }

  void cancelCollectionIfNecessary() {
    synchronized (schedulingLock) {
      if (isWorkCheckTaskScheduled) {
        // cancel(false) lets a run already in progress finish and drops only future runs, and
        // clearing the flag lets scheduleCollectionIfNecessary schedule anew.
        workCheckTask.cancel(false);
        workCheckTask = null;
        isWorkCheckTaskScheduled = false;
      }
    }
  }

  @Override
  protected void startUp() throws Exception {
    log.debug("STARTING");
    Stopwatch sw = Stopwatch.createStarted();

    // Replaces the constructor's default with the configured interval before the first scheduling.
    cachedWorkIntervalMillis = settingsManager.getGeneralSetting(WORKCHECK_INTERVAL);
    // From here on, settings notifications reach onSettingsChanged.
    systemEventBus.register(this);
    scheduleCollectionIfNecessary();

    log.info("STARTED {} in {}", getClass().getSimpleName(), sw);
  }

  @Override
  protected void shutDown() throws Exception {
    log.debug("STOPPING");
    Stopwatch sw = Stopwatch.createStarted();

    // Unregistering first keeps settings events from trying to schedule on the executor after
    // shutdownNow, which would reject the task.
    systemEventBus.unregister(this);
    // shutdownNow interrupts a running periodicWork and drops any pending runs.
    executorService.shutdownNow();

    log.info("STOPPED {} in {}", getClass().getSimpleName(), sw);
  }

  /**
   * Names threads AgentDiagnostic-0, AgentDiagnostic-1 and so on, and marks them daemon so they
   * never keep the JVM from exiting.
   */
  private static class AgentDiagnosticThreadFactory implements ThreadFactory {
    private final AtomicLong threadId = new AtomicLong(0);

    @Override
    public Thread newThread(@NotNull Runnable r) {
      Thread t = new Thread(r);
      t.setName("AgentDiagnostic-" + threadId.getAndIncrement());
      t.setDaemon(true);
      return t;
    }
  }

  @Override
  public JsonElement getDiagnostics() {
    final JsonObject diagObj = new JsonObject();
    try {
      final Gson gson = new Gson();
      final String reportBody = gson.toJson(getDiagnosticReport());
      final JsonObject jsonObject = gson.fromJson(reportBody, JsonElement.class).getAsJsonObject();
      diagObj.add("DiagnosticReport", jsonObject);
    }
    catch (JsonParseException e) {
      log.info("Could not acquire DeviceEventReport {}", e);
    }
    return diagObj;
  }

  /**
   * Called lazily through the memoized supplier rather than on each check.
   */
  boolean shouldCollectDiagnostics() {
    return settingsManager.getGeneralSetting(DIAGNOSTIC_BACKGROUND_COLLECTION_ENABLED);
  }

}
