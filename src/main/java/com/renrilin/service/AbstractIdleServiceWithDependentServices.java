/*
 * Guava idle-service base that tracks other services registered as dependents. On shutdown it
 * waits for each one still running to terminate, up to a configurable per-service timeout. The
 * dependent list is synchronized, and getDependentServices hands out a copy. A timeout is logged,
 * and the loop moves on to the next service.
 */
package com.renrilin.service;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.Service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AbstractIdleServiceWithDependentServices extends AbstractIdleService
implements IServiceWithDependentServices {

    /**
     * Defaults to 5 seconds, is marked as not needing a restart, and is read again for each
     * dependent that is awaited.
     */
    @PropertyContainer
    public static final class Config {
        /** The maximum time to wait for a service to shutdown. */
        @Property(name = "c42.service.shutdown.timeout.seconds", defaultValue = "5", requiresRestart = false)
        @PropertyDescription("The maximum time to wait for a service to shutdown.")
        public static final TimeProperty SHUTDOWN_WAIT_FOR_SERVICE_IN_SECONDS = TimeProperty
                .create(TimeUnit.SECONDS);
    }

    private static final Logger log = LoggerFactory.getLogger(AbstractIdleServiceWithDependentServices.class);
    /**
     * Synchronized so that dependents can be added from any thread.
     */
    private final List<Service> dependentServices = Collections.synchronizedList(new ArrayList<Service>());

    @Override
    public void addDependentService(Service service) {
        dependentServices.add(service);
    }

    @Override
    public List<Service> getDependentServices() {
        // Returns a snapshot copy, so callers iterate without holding the list lock and don't see
        // later additions.
        return new ArrayList<>(dependentServices);
    }

    /**
     * Waits run one after another: three running dependents that each hang take up to 15 seconds
     * at the default timeout.
     */
    public void shutDown() {
        Stopwatch sw = new Stopwatch();
        // forEach on a synchronized list holds its lock for the whole loop, so addDependentService
        // calls from other threads block until the waiting finishes.
        dependentServices.forEach(i -> {
            try {
                // Dependents that are not running, such as ones never started or already
                // terminated, are skipped without waiting.
                if (i.isRunning()) {
                    log.info("Dependent service is still running: {}", i);
                    // Guava throws IllegalStateException here if the service has failed; it is not
                    // caught here and propagates out of shutDown.
                    i.awaitTerminated(Config.SHUTDOWN_WAIT_FOR_SERVICE_IN_SECONDS
                            .getValue(TimeUnit.SECONDS), TimeUnit.SECONDS);
                    log.info("SHUTDOWN:: {} shutdown in {}", i, Time.getLoggingElapsedTimeShortString(sw
                            .reset()));
                }
            } catch (TimeoutException e) {
                // Log which dependent service was still running when the wait timed out.
                log.warnWithDebugStack("SHUTDOWN:: Timed out waiting for dependent service to stop! {}", e, i);
            }
        });
    }
}
