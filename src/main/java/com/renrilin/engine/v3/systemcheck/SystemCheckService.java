/*
 * Runs the V3 system checks for battery blocking, root paths and backup license on a scheduled
 * executor while the V3 engine setting is enabled, and exposes their cached results to callers and
 * diagnostics. Guava's service lifecycle calls startUp, which registers this object on both event
 * buses and schedules the checks if V3 is on. It calls shutDown, which cancels the checks,
 * unregisters and stops the executor. Settings notifications start or cancel the checks as the V3
 * flag flips, and battery or scan events trigger an immediate run of the matching check on the
 * posting thread.
 */
package com.renrilin.engine.v3.systemcheck;

import com.ixlatra.service.event.IServiceEvent;
import com.renrilin.engine.diag.JsonUtil;
import com.renrilin.engine.v3.IBackupLayerAdapter;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.engine.v3.datasession.BackupSessionControllerService;
import com.renrilin.engine.v3.event.internal.BatteryPercentChangedEvent;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.event.internal.ScanV3StartedEvent;
import com.renrilin.engine.v3.settings.V3EngineSetting;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ICPNative;
import com.renrilin.os.RootPaths;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@AuthScope
public class SystemCheckService extends AbstractIdleService implements IAuthorizedService, IEngineDiagResponder {
    private static final Logger log = LoggerFactory.getLogger(BackupSessionControllerService.class);

    @PropertyContainer
    private static class Config {
        /**
         * Read only when the default executor is built, so a changed value takes effect only after
         * a restart.
         */
        @Property(name = "c42.systemCheckService.executor.threadPoolSize", defaultValue = "1", requiresRestart = true)
        @PropertyDescription("Number of threads available for performing system checks.")
        static final IntProperty THREAD_POOL_SIZE = IntProperty.create();
    }

    private final ScheduledExecutorService exec;
    private final V3EngineSettingsService settingsService;
    private final AgentEventBus<IServiceEvent> systemEventBus;
    private final AgentEventBus<IV3EngineEvent> engineEventBus;

    private final AtomicBoolean v3Enabled;

    private final BatteryCheckV3 batteryCheck;
    private final RootPathsCheck rootPathsCheck;
    private final BackupLicenseCheckV3 backupLicenseCheck;

    /**
     * These stay empty until the checks are first scheduled. Each then holds the latest schedule
     * so that it can be cancelled.
     */
    private Optional<ScheduledFuture<?>> batteryCheckFuture;
    private Optional<ScheduledFuture<?>> rootPathsCheckFuture;
    private Optional<ScheduledFuture<?>> backupLicenseCheckFuture;

    @Inject
    public SystemCheckService(V3EngineSettingsService settingsService, ICPNative nativeHelper,
        EventBus systemEventBus, @Named("v3Engine") EventBus engineEventBus,
        IBackupLayerAdapter backupLayer) {
        this(settingsService, nativeHelper, systemEventBus, engineEventBus, backupLayer, Optional.empty());
    }

    /**
     * Package-private so tests can supply their own executor. An empty Optional builds a pool of
     * daemon threads named SystemCheckService-0, SystemCheckService-1 and so on, which do not keep
     * the JVM alive.
     */
    SystemCheckService(V3EngineSettingsService settingsService, ICPNative nativeHelper, EventBus systemEventBus,
        EventBus engineEventBus, IBackupLayerAdapter backupLayer, Optional<ScheduledExecutorService> exec) {
        this.settingsService = settingsService;
        this.systemEventBus = new AgentEventBus<>(systemEventBus);
        this.engineEventBus = new AgentEventBus<>(engineEventBus);
        this.exec = exec.orElseGet(() -> Executors.newScheduledThreadPool(Config.THREAD_POOL_SIZE.getValue(),
            new ThreadFactoryBuilder().setNameFormat("SystemCheckService-%d").setDaemon(true).build()));
        // Captured once here. After construction, only onSettingsUpdateNotification changes it.
        this.v3Enabled = new AtomicBoolean(settingsService.isV3Enabled());
        this.batteryCheck = new BatteryCheckV3(settingsService, nativeHelper, this.systemEventBus);
        // The checks post through their own wrapper over the same engine EventBus, separate from
        // the wrapper this service registers on.
        AgentEventBus<IV3EngineEvent> engineAgentEventBus = new AgentEventBus<>(engineEventBus);
        this.rootPathsCheck = RootPathsCheck.of(engineAgentEventBus);
        this.backupLicenseCheck = new BackupLicenseCheckV3(backupLayer, engineAgentEventBus);

        this.batteryCheckFuture = Optional.empty();
        this.rootPathsCheckFuture = Optional.empty();
        this.backupLicenseCheckFuture = Optional.empty();
    }

    @Override
    protected void startUp() throws Exception {
        // Registration lets the @Subscribe handlers below receive settings, battery-percent and
        // scan events from either bus.
        systemEventBus.register(this);
        engineEventBus.register(this);
        if (v3Enabled.get()) {
            scheduleV3Checks();
        }
        log.info("STARTED {} in {}", getClass().getSimpleName());
    }

    private void scheduleV3Checks() {
        log.trace("Scheduling V3 checks.");
        batteryCheckFuture = scheduleCheckable(batteryCheck);
        rootPathsCheckFuture = scheduleCheckable(rootPathsCheck);
        backupLicenseCheckFuture = scheduleCheckable(backupLicenseCheck);
    }

    private Optional<ScheduledFuture<?>> scheduleCheckable(ICheckable<?> check) {
        // The initial delay equals the period, so the first run comes one full delay after
        // scheduling: 10 seconds for root paths and 15 minutes for the license. Each later run
        // waits that long after the previous one finishes.
        return Optional.of(exec.scheduleWithFixedDelay(check, check.getDelay(), check.getDelay(), TimeUnit.MILLISECONDS));
    }

    @Override
    protected void shutDown() throws Exception {
        // Cancels the scheduled checks first, then stops listening for events, then shuts down the
        // executor.
        cancelV3Checks();
        engineEventBus.unregister(this);
        systemEventBus.unregister(this);
        exec.shutdown();
        log.info("STOPPED {}", getClass().getSimpleName());
    }

    private void cancelV3Checks() {
        log.trace("Canceling V3 checks.");
        cancelCheckable(batteryCheck, batteryCheckFuture);
        cancelCheckable(rootPathsCheck, rootPathsCheckFuture);
        cancelCheckable(backupLicenseCheck, backupLicenseCheckFuture);
    }

    private void cancelCheckable(ICheckable<?> check, Optional<ScheduledFuture<?>> future) {
        if (future.isPresent()) {
            // cancel(true) interrupts a run that is in progress. It returns false when the future
            // already completed or was cancelled, for example when V3 was disabled before
            // shutdown, and that case is logged.
            boolean canceled = future.get().cancel(true);
            if (!canceled) {
                log.info("Failed to cancel check: {}", check);
            }
        }
    }

    protected Optional<ScheduledFuture<?>> getBatteryCheckFuture() {
        return batteryCheckFuture;
    }

    protected Optional<ScheduledFuture<?>> getRootPathsCheckFuture() {
        return rootPathsCheckFuture;
    }

    protected Optional<ScheduledFuture<?>> getBackupLicenseCheckFuture() {
        return backupLicenseCheckFuture;
    }

    /**
     * These getters return cached values only; none of them runs a check.
     */
    public boolean isBatteryBlocked() {
        return batteryCheck.getCurrentValue();
    }

    public RootPaths getRootPaths() {
        return rootPathsCheck.getCurrentValue();
    }

    private boolean isBackupLicenseValid() {
        return backupLicenseCheck.getCurrentValue();
    }

    @Subscribe
    public void onSettingsUpdateNotification(SettingsUpdateNotification event) {
        if (!event.hasSettingChanged(V3EngineSetting.BACKUP_V3_ENABLED)) {
            return;
        }

        boolean isEnabled = settingsService.isV3Enabled();
        // compareAndSet succeeds only when the stored flag differs from the new setting. With a
        // stored false and a setting of true, compareAndSet(false, true) succeeds and schedules
        // once. A repeated true notification then fails and does nothing, so duplicates never
        // schedule the checks twice.
        if (v3Enabled.compareAndSet(!isEnabled, isEnabled)) {
            log.info("V3 Enabled setting has changed to {}", isEnabled);
            if (isEnabled) {
                scheduleV3Checks();
            } else {
                cancelV3Checks();
            }
        }
    }

    @Subscribe
    public void onBatteryPercentChanged(BatteryPercentChangedEvent event) {
        // Runs the check at once on the posting thread, outside the executor and whether or not V3
        // is enabled, so a battery change is acted on without waiting for the next scheduled run.
        batteryCheck.run();
    }

    @Subscribe
    public void onScanV3StartedEvent(ScanV3StartedEvent event) {
        // Refreshes root paths synchronously when a scan starts, posting a RootPathsUpdateEvent
        // first if they changed since the last run. This also happens regardless of the V3
        // setting.
        rootPathsCheck.run();
    }

    @Override
    public JsonElement getDiagnostics() {
        // Built only from cached values, so requesting diagnostics never triggers a check.
        JsonObject diagObj = new JsonObject();
        diagObj.addProperty("IsBatteryBlocked", isBatteryBlocked());
        diagObj.addProperty("IsBackupLicenseValid", isBackupLicenseValid());
        diagObj.add("RootPaths", JsonUtil.toJson(getRootPaths()));
        return diagObj;
    }
}
