/*
 * Restarts the running service periodically, but only when the JVM reports Rosetta translation;
 * otherwise start-up returns before registering or scheduling anything. Once active, there are two
 * paths to a restart: a one-shot task scheduled for the maximum interval, and user-inactive events
 * arriving after the delay interval. Both go through restartIfEnabled, which reads the enabled
 * setting at that moment. startTime and settingsManager are set in startUp and read later by the
 * event handler.
 */
package com.renrilin.service.restart;

import com.ixlatra.service.event.UserActivityEvent;
import com.ixlatra.service.model.IServiceModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IUniversalService;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.ISettingsProvider;
import com.renrilin.setting.BooleanSetting;
import com.renrilin.setting.IntSetting;
import com.renrilin.utils.Time;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * When the service runs via Rosetta translation, tracks the UserActivityEvent and restarts the service once the user
 * is inactive and the service has been running for at least {@link #PERIODIC_RESTART_DELAY_INTERVAL} minutes.
 * A restart is also forced after {@link #PERIODIC_RESTART_MAX_INTERVAL} minutes, which is read on start-up.
 * Restarts only happen while {@link #PERIODIC_RESTART_ENABLED} is set.
 */
@Singleton
public class PeriodicRestartService extends AbstractIdleService implements IUniversalService {

    private static final Logger log = LoggerFactory.getLogger(PeriodicRestartService.class);

    private final EventBus eventBus;
    /**
     * Wall-clock start in milliseconds, set only when start-up passes the Rosetta check.
     */
    private long startTime;
    private final ISettingsProvider settingsProvider;
    /**
     * Remains null if start-up returned early; that case is harmless only because the bus is then
     * never registered.
     */
    private ISettingsManager settingsManager;
    private final ScheduledExecutorService executorService;
    private final IServiceLifecycle lifecycle;

    public static final BooleanSetting PERIODIC_RESTART_ENABLED = new BooleanSetting("periodic_restart_enabled", false);
    public static final IntSetting PERIODIC_RESTART_DELAY_INTERVAL = new IntSetting("periodic_restart_delay_interval_minutes", 1440);
    public static final IntSetting PERIODIC_RESTART_MAX_INTERVAL = new IntSetting("periodic_restart_max_interval_minutes", 2880);

    @Inject
    public PeriodicRestartService(ISettingsProvider settingsProvider, IServiceLifecycle lifecycle, EventBus eventBus, IServiceModel serviceModel) {
        // The daemon thread keeps the pending restart task from holding the JVM open on exit.
        this(settingsProvider, lifecycle, eventBus, Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("PeriodicRestartService-%d").setDaemon(true).build()));
    }

    /**
     * This constructor lets callers supply their own scheduler.
     */
    public PeriodicRestartService(ISettingsProvider settingsProvider, IServiceLifecycle lifecycle, EventBus eventBus, ScheduledExecutorService executorService) {
        this.settingsProvider = settingsProvider;
        this.lifecycle = lifecycle;
        this.eventBus = eventBus;
        this.executorService = executorService;
    }

    @Override
    protected void startUp() throws Exception {
        // Periodic restarts are only needed when running via Rosetta translation.
        String isTranslated = System.getProperty("mac.rosetta.translation");
        if (!"true".equals(isTranslated)) {
            log.debug("Exiting PeriodicRestartService early - not needed.");
            return;
        }
        settingsManager = settingsProvider.getSettingsManager();
        startTime = System.currentTimeMillis();
        eventBus.register(this);
        // The maximum interval is read once here, so later changes to it do not move the already
        // scheduled restart.
        int finalCountdownMinutes = getMaxDelay();
        log.debug("Determined that the service is running via Rosetta translation, scheduling force-restart for {} minutes from now.", finalCountdownMinutes);
        // Fires once; with the default 2880 minutes, the forced restart comes 48 hours after
        // start-up.
        executorService.schedule(this::restartIfEnabled, finalCountdownMinutes, TimeUnit.MINUTES);
    }

    @Override
    protected void shutDown() {
        try {
            // If start-up returned early, this class was never registered and unregister throws
            // IllegalArgumentException, which is ignored.
            eventBus.unregister(this);
        } catch (IllegalArgumentException e) {
            // We probably returned early in startup if this is the case.
        }
    }

    @Subscribe
    public void onUserActivityEvent(UserActivityEvent event) {
        // Only inactive events can trigger a restart, so a user who is working is not interrupted.
        if (event.isActive()) {
            return;
        }
        long millisSinceStarted = Time.getNowInMillis() - startTime;
        // The long literal keeps the product in long arithmetic; with the default 1440 minutes the
        // threshold is 86,400,000 ms, that is, 24 hours.
        if (millisSinceStarted >= (getDelay() * 60000L)) {
            restartIfEnabled();
        }
    }

    /**
     * Shared by the scheduled task and the event handler; the enabled flag is checked at call
     * time, so turning it off prevents both paths from restarting.
     */
    void restartIfEnabled() {
        if (isEnabled()) {
            log.info("Restarting the service per periodic-restart configuration.");
            lifecycle.restart();
        }
    }

    private int getDelay() {
        return settingsManager.getGeneralSetting(PERIODIC_RESTART_DELAY_INTERVAL);
    }

    private int getMaxDelay() {
        return settingsManager.getGeneralSetting(PERIODIC_RESTART_MAX_INTERVAL);
    }

    private boolean isEnabled() {
        return settingsManager.getGeneralSetting(PERIODIC_RESTART_ENABLED);
    }
}
