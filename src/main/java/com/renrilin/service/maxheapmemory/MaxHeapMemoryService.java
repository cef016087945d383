/*
 * Keeps the launch script's max heap option in step with the configured value while the service
 * runs. startUp registers a listener on the javaMemoryHeapMax setting and then runs the handler
 * once with no event, so a value changed while the service was stopped is also applied; shutDown
 * removes that listener. Each time the handler runs, it asks MaxHeapMemoryUpdateJavaOption to sync
 * the script. When that reports a change, it schedules a delayed restart on a new timer, which
 * runs the lifecycle restart asynchronously through the authorizer.
 */
package com.renrilin.service.maxheapmemory;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.peer.AuthorizerService;
import com.renrilin.event.IListener;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.utils.TimerService;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.util.concurrent.AbstractIdleService;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Applies the user's configured Xmx value to the launch script whenever it changes and schedules a service restart so
 * it takes effect.
 */
@AuthScope
public class MaxHeapMemoryService extends AbstractIdleService implements IAuthorizedService {

    @Inject
    private IServiceConfig serviceConfig;
    @Inject
    private AuthorizerService authorizer;
    @Inject
    protected IServiceLifecycle lifecycle;
    @Inject
    private MaxHeapMemoryUpdateJavaOption maxHeapUpdater;
    @Inject
    private TimerService timerService;

    private final IListener listener = new com.renrilin.event.Listener(this);

    @PropertyContainer
    private static final class Config {
        /**
         * The default of 30 is in minutes, so getMillis gives 1,800,000 ms before the restart.
         */
        @Property(name = "c42.maxheapmemory.timeUntilRestart", defaultValue = "30", requiresRestart = false)
        @PropertyDescription("How long we wait to restart and apply xmx value")
        static TimeProperty TIME_UNTIL_RESTART = TimeProperty.create(TimeUnit.MINUTES);
    }

    @Override
    protected void startUp() throws Exception {
        this.serviceConfig.getConfig().javaMemoryHeapMax.addListener(this.listener, ServiceConfig.Events.JavaMemoryHeapMaxEvent.class);
        this.handleJavaMemoryHeapMaxEvent(null);
    }

    @Override
    protected void shutDown() throws Exception {
        this.serviceConfig.getConfig().javaMemoryHeapMax.removeListener(this.listener);
    }

    public void restartService() {
        this.authorizer.runAsync(this.lifecycle::restart);
    }

    /**
     * The event argument is never read, which is why startUp can pass null.
     */
    public void handleJavaMemoryHeapMaxEvent(final ServiceConfig.Events.JavaMemoryHeapMaxEvent event) {
        final boolean restart = this.maxHeapUpdater.updateJavaOption();
        if (restart) {
            final Timer timer = this.timerService.createTimer("Restart Timer");
            timer.schedule(TimerService.wrap(this::restartService), Config.TIME_UNTIL_RESTART.getMillis());
        }
    }
}
