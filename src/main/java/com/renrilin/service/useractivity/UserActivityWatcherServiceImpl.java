/*
 * Runs the user activity watcher as a Guava idle service. startUp sends the configured idle delay
 * to the native layer, starts the watcher and subscribes to idle-delay changes; shutDown undoes
 * both, but only when startUp reached its end. The native layer reports presence changes through a
 * handler registered in the constructor, which records the value and posts a UserActivityEvent on
 * the system event bus. Forced status and clear requests pass straight through to the native
 * layer.
 */
package com.renrilin.service.useractivity;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.event.IServiceEvent;
import com.ixlatra.service.event.UserActivityEvent;
import com.renrilin.event.IListener;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ICPNative;
import com.renrilin.service.AuthScope;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

/**
 * @see UserActivityWatcherService
 */
@AuthScope
public class UserActivityWatcherServiceImpl extends AbstractIdleService implements UserActivityWatcherService {
    private static final Logger log = LoggerFactory.getLogger(UserActivityWatcherServiceImpl.class, "UAW:: ");
    /**
     * Volatile so a value written by the native callback is visible to other threads that read it.
     */
    volatile boolean isPresent = true;
    private final IServiceConfig serviceConfig;
    private final AgentEventBus<IServiceEvent> systemEventBus;
    private final IListener listener;
    private final ICPNative cpnative;
    /**
     * Set only as the last step of startUp, so if any earlier step throws, shutDown skips the
     * native stop and isPresent() keeps returning false.
     */
    private boolean initialized = false;

    /** Called by the native watcher when the user's presence changes. */
    private final ICPNative.ActivityStateChangedHandler activityStateChangedHandler = (isPresent) -> {
        // Records the state before posting, so the event and later isPresent() reads agree.
        this.isPresent = isPresent;
        UserActivityWatcherServiceImpl.log.info("State Changed, isPresent: {}", this.isPresent);
        postCurrentStatus();
    };

    /**
     * Null messages are dropped; level 0 goes to error, 1 to warn, 2 to info, and any other value
     * to debug.
     */
    public static final ICPNative.LogCallbackHandler logCallbackHandler = (logLevel, logMessage) -> {
        if (logMessage == null) {
            return;
        }

        final String message = logMessage.toString();
        switch (logLevel) {
            case 0:
                log.error(message);
                break;

            case 1:
                log.warn(message);
                break;

            case 2:
                log.info(message);
                break;

            default:
                log.debug(message);
        }
    };

    @Inject
    public UserActivityWatcherServiceImpl(final IServiceConfig serviceConfig, final EventBus systemEventBus, final ICPNative cpnative) {
        this.serviceConfig = serviceConfig;
        this.systemEventBus = new AgentEventBus<>(systemEventBus);
        this.listener = new com.renrilin.event.Listener(this);
        this.cpnative = cpnative;

        //Register for state changes from the native watcher
        this.cpnative.setUserActivityStateChangedHandler(activityStateChangedHandler);
    }

    /** Starts the native user activity watcher. */
    @Override
    protected void startUp() throws Exception {
        log.debug("STARTING");
        final Stopwatch sw = Stopwatch.createStarted();

        // initial state
        isPresent = true;

        // Integer division by 1000 truncates: a configured 90500 gives 90 seconds, and anything
        // below 1000 gives 0.
        final int inactiveDurationInSec = Long.valueOf(serviceConfig.getConfig().userIdleDelay.getValue() / 1000).intValue();
        // Sent before the watcher starts so it begins with the configured threshold rather than
        // the native default.
        cpnative.setUserActivityWatcherIdleDelay(inactiveDurationInSec);
        cpnative.startUserActivityWatcher();

        //Make sure we push any changes in the user idle delay down to the native UAW.
        serviceConfig.getConfig().userIdleDelay.addListener(listener, ServiceConfig.Events.UserIdleDelayModifiedEvent.class);

        initialized = true;

        log.info("STARTED {} in {}; initial inactiveDurationInSec={}", this.getClass().getSimpleName(), sw, inactiveDurationInSec);
    }

    /** Stops the native user activity watcher. */
    @Override
    protected void shutDown() throws Exception {
        log.debug("STOPPING");
        final Stopwatch sw = Stopwatch.createStarted();

        if (initialized) {
            // Unsubscribes first so a delay change arriving during shutdown is not pushed to a
            // stopped watcher.
            serviceConfig.getConfig().userIdleDelay.removeListener(listener);
            cpnative.stopUserActivityWatcher();
        } else {
            log.debug("SKIP stopping native UAW Module, it wasn't initialized in the first place.");
        }

        log.info("STOPPED {} in {}", this.getClass().getSimpleName(), sw);
    }

    /** [event] User changed the user idle delay. */
    public void handleEvent(final ServiceConfig.Events.UserIdleDelayModifiedEvent unused) {
        // Re-reads the current configured value instead of using the event, applying the same
        // truncating conversion as startUp.
        final int userIdleDelay = Long.valueOf(serviceConfig.getConfig().userIdleDelay.getValue() / 1000).intValue();
        cpnative.setUserActivityWatcherIdleDelay(userIdleDelay);
        log.info("Setting user inactive duration to {}s", userIdleDelay);
    }

    /**
     * @return false if we aren't initialized or if the user is away
     */
    @Override
    public boolean isPresent() {
        // Both conditions are required, so the default true of isPresent is not reported before
        // startup completes.
        return isPresent && initialized;
    }

    @Override
    public void postCurrentStatus() {
        // Posts the raw field rather than isPresent(), so the event can say present even before
        // initialization.
        systemEventBus.yoloPost(new UserActivityEvent(isPresent));
    }

    /** Forces a present/away status in the native user activity watcher. */
    @Override
    public void forceStatus(boolean isPresent, int durationSeconds) {
        log.info("FORCE isPresent {} for {}s", isPresent, durationSeconds);
        cpnative.forceUserActivityWatcherStatus(isPresent, durationSeconds);
    }

    @Override
    public void forceClear() {
        cpnative.forceUserActivityWatcherClear();
        log.info("FORCE CLEARED!");
    }

    @Override
    public String toString() {
        return "UserActivityService{" +
                "isPresent=" + isPresent +
                '}';
    }
}
