package com.renrilin.service.auth;

import com.ixlatra.service.model.IServiceModel;
import com.renrilin.auth.permission.Permissions;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.AbstractScheduledService;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;

/**
 * Guava asks this scheduler for the next delay after every run, so the delay is worked out again
 * each time from the current model state instead of being a fixed period.
 */
class ReconnectCustomScheduler extends AbstractScheduledService.CustomScheduler {

    private static final Logger log = LoggerFactory.getLogger(ReconnectCustomScheduler.class, "RECONNECT_AUTHORITY:: ");
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    static final long NO_PERMISSION_DELAY = 60 * 60 * 1000;
    /**
     * One minute in milliseconds: 60 * 1000 = 60,000.
     */
    static final long NEED_MODEL_DELAY = 60 * 1000;
    private final IServiceModel model;
    /**
     * Caps the doubling exponent, so the largest factor is 2^30.
     */
    private static final int MAX_COUNTER = 30;
    private static final long MIN_DELAY = 1000 * 60;
    /**
     * Each back-off path has its own counter. It only ever goes up here, so the back-off state
     * lasts as long as this scheduler.
     */
    private final AtomicInteger missingPermissionCounter = new AtomicInteger(0);
    private final AtomicInteger missingModelCounter = new AtomicInteger(0);

    @Inject
    public ReconnectCustomScheduler( IServiceModel model){
        this.model = model;
    }

    @NotNull
    @Override
    protected Schedule getNextSchedule() {
        return new Schedule(getDelay(), TimeUnit.MILLISECONDS);
    }


    /**
     * Exponential back-off: each call doubles the delay until the maximum is reached.
     *
     * @param counter      incremented by this function while the calculated delay is below the maximum.
     * @param initialDelay the delay returned for the first call (counter at zero), raised to at least MIN_DELAY.
     * @param maxDelay     raised to at least MIN_DELAY. If the calculated delay is less than this
     *                     value, the calculated delay is used, otherwise this value is used.
     */
    private long calculateBackOffDelay(final AtomicInteger counter, final long initialDelay, final long maxDelay) {
        final long protectedMaxDelay = Math.max(maxDelay, MIN_DELAY);
        final int count = Math.min(counter.get(), MAX_COUNTER);
        // Starting from one hour with a one-day maximum, the delays are 1h, 2h, 4h, 8h and 16h.
        // The next would be 32h, which is at least the maximum, so one day is returned and the
        // counter stops growing.
        final double calculatedDelay = Math.pow(2, count) * initialDelay;
        if (calculatedDelay < protectedMaxDelay) {
            counter.incrementAndGet();
            // The conversion to long drops any fraction, and the result is never below MIN_DELAY.
            final long calculatedDelayAsLong = Double.valueOf(calculatedDelay).longValue();
            return Math.max(calculatedDelayAsLong, MIN_DELAY);
        }
        // we're already waiting the max, don't do anything.
        return protectedMaxDelay;
    }

    /**
     * Ultimately this is an implementation of the CustomScheduler for Guava. That contract says just report back how
     * long the next call should be sent from now.
     *
     * This gives us finer control to do things like determine exponential back-offs based on the result of the previous.
     * @return the next period time for the next reconnection.
     */
    @VisibleForTesting
    protected long getDelay() {
        // The AppState interval is both the normal delay and the ceiling for either back-off.
        long delay = model.getAppState().getReauthorizeInterval();
        String reason;

        // The permission case is checked before the model case, so it wins when both apply.
        final boolean noBackup = !model.getLicense().isAuthorized(Permissions.Backup.BACKUP);
        final boolean hasDestinationsInUse = model.getSocialNetworkModel().hasDestinationsInUse();

        // As long as we're all-good, we just check back in with the interval from AppState.

        if (noBackup && hasDestinationsInUse) {
            // There are already assigned destination guids and no backup permission; try checking back in with authority.
            delay = calculateBackOffDelay(missingPermissionCounter, NO_PERMISSION_DELAY, delay);
            reason = "Missing backup permission.";

            log.trace("Not authorized for backup, but has destinations in use");

        } else if (model.isAuthenticated() && !model.isAuthorized()) {
            // The service is authenticated but not authorized, so keep asking for an authorized model.
            delay = calculateBackOffDelay(missingModelCounter, NEED_MODEL_DELAY, delay);
            reason = "Missing model.";

            log.trace("Authenticated but not authorized, need model ASAP");

        } else if (delay != 86400000L) {

            // The default reconnect interval is one day.
            reason = "Using non-standard interval from AppState.";
            log.trace("Not a default reconnect delay");

        } else {
            reason = "Regularly scheduled.";
        }

        log.info("Reconnection scheduled for {} from now. {}", Formatter.getDurationString(delay), reason);
        return delay;
    }

}
