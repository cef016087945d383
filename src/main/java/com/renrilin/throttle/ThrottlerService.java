/*
 * Service wrapper around a single throttle manager. Backup and FFS callers both get instances from
 * that one manager, and priority and info calls are forwarded to it. Its info string is also
 * published as engine diagnostics. Startup and shutdown only register and unregister the service
 * on the v3 engine event bus.
 */
package com.renrilin.throttle;

import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.concurrent.TimeoutException;

/**
 * This is the service entry point for throttling.
 */
@AuthScope
public class ThrottlerService extends AbstractIdleService implements IAuthorizedService, IEngineDiagResponder, IThrottlerService {

    private static final Logger log = LoggerFactory.getLogger(ThrottlerService.class);

    private final EventBus engineEventBus;
    private final IThrottlerManager throttler;

    /**
     * Creates the service
     */
    @Inject
    public ThrottlerService(@Named("v3Engine") final EventBus engineEventBus) {
        this.engineEventBus = engineEventBus;
        // The manager is created here rather than injected, so every instance this service hands
        // out comes from this one object.
        this.throttler = new ThrottlerManager(1000L);
    }

    @Override
    synchronized public void startUp() throws TimeoutException {
        final Stopwatch sw = Stopwatch.createStarted();
        // startUp and shutDown are synchronized, so registering and unregistering cannot
        // interleave on this object.
        engineEventBus.register(this);
        log.info("STARTED ThrottlerService in {}", sw);
    }

    @Override
    synchronized public void shutDown() {
        final Stopwatch sw = Stopwatch.createStarted();
        engineEventBus.unregister(this);
        log.info("STOPPED ThrottlerService in {}", sw);
    }

    /**
     * Obtains a throttler to use.
     *
     * @return the throttler
     */
    @Override
    public IThrottlerInstance getBackupThrottlerInstance() {
        return throttler.getInstance();
    }

    public IThrottlerInstance getFFSThrottlerInstance() {
        // Draws on the same manager as getBackupThrottlerInstance, so FFS and backup instances
        // come from one source.
        return throttler.getInstance();
    }

    public String getInfo() {
        return throttler.getInfo();
    }

    public void setPriority(final int priority) {
        throttler.setPriority(priority);
    }

    @Override
    public JsonElement getDiagnostics() {
        final JsonObject diagObj = new JsonObject();
        // Diagnostics hold one property, ThrottlerInfo, set to the manager's info string.
        diagObj.addProperty("ThrottlerInfo", getInfo());
        return diagObj;
    }

    @Override
    public String toString() {
        return super.toString() + " - " + throttler.getInfo() + " (runMillis/cycleMillis)";
    }

}
