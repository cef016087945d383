package com.renrilin.bandwidth;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.annotations.VisibleForTesting;

/**
 * Responsible for managing and writing logs for the various datarate services.
 * The current services are SITE, SCHEDULE, and LAN_WAN, respectively decreasing
 * in precedence to actively take effect on the current bandwidth rate limit.
 * Each service should extend {@link AbstractBandwidthRateLimit}.
 * 
 */
public class BandwidthDatarateServiceManager {

    public enum ServiceType {
        SITE, // The site datarate
        SCHEDULE, // The scheduled datarate
        LAN_WAN, // The LAN and WAN datarate
        UNKNOWN
    }

    // The prefix is applied to all of the logs that take place in the manager
    // and the rate limit services.
    public final static String LOG_PREFIX = "DTR:: ";

    private static final Logger log = LoggerFactory.getLogger(BandwidthDatarateServiceManager.class, LOG_PREFIX);

    // Indicates whether the service is running currently.
    @VisibleForTesting
    boolean isRunning = false;

    // Precedence order in this array matters
    @VisibleForTesting
    AbstractBandwidthRateLimit[] bandwidthRateLimits;

    public BandwidthDatarateServiceManager(CPService app) {
        // The order here sets precedence: site beats schedule, which beats LAN/WAN.
        // BandwidthRateLimit must stay last because its isActive() is always true and it serves as
        // the fallback.
        this.bandwidthRateLimits = new AbstractBandwidthRateLimit[] { new SiteBandwidthRateLimit(app),
                new ScheduledBandwidthRateLimit(app), new BandwidthRateLimit(app) };
    }

    public synchronized boolean isRunning() {
        return isRunning;
    }

    /**
     * Starts all of the bandwidth rate services. Register event listeners.
     */
    public synchronized void startService() {
        // Repeated calls are ignored, so no limit registers its listeners twice.
        if (isRunning) {
            return;
        }

        for (AbstractBandwidthRateLimit bandwidthRateSettings : bandwidthRateLimits) {
            bandwidthRateSettings.start();
        }

        log.debug("Service started");
        isRunning = true;
    }

    /**
     * Stops all of the bandwidth rate services. Unregister event listeners.
     */
    public synchronized void stopService() {
        // Stopping when not running does nothing, so each stop() follows a completed
        // startService().
        if (!isRunning) {
            return;
        }
        for (AbstractBandwidthRateLimit bandwidthRateSettings : bandwidthRateLimits) {
            bandwidthRateSettings.stop();
        }

        log.debug("Service stopped");
        isRunning = false;
    }

    /**
     * Iterate over the datarate services and return their associated service
     * type back. The {@link AbstractBandwidthRateLimit} class will implement
     * this method.
     * 
     * @return The active service's bandwidth rate {@link ServiceType}, or the
     *         type of the last service if none of the
     *         {@link AbstractBandwidthRateLimit} services indicate they are
     *         active.
     */
    public ServiceType getActiveBandwidthRateServiceType() {
        // Unlike the bandwidth getters, this does not check isRunning, so it reports a type even
        // while the service is stopped.
        return getActiveBandwidthRateService().getType();
    }

    /**
     * Takes precedence into consideration when returning the active bandwidth
     * rate service.
     * 
     * @return Lowest priority service is LAN_WAN, so it will be returned if all
     *         services are not active.
     */
    private synchronized AbstractBandwidthRateLimit getActiveBandwidthRateService() {
        for (AbstractBandwidthRateLimit bandwidthRateSettings : bandwidthRateLimits) {
            if (bandwidthRateSettings.isActive()) {
                /*
                 * Once we find an active bandwidth rate service, we return it.
                 * We don't have to check the remaining services because it is
                 * assumed the list of bandwidthRateLimits is ordered by those
                 * with higher priority falling with lower indices. This also
                 * means the Lan/Wan service should always be last on the list,
                 * as it essentially acts as a fail-safe if no other services
                 * are active.
                 */
                return bandwidthRateSettings;
            }
        }
        // Returns the last entry if no limit reports active. With the current array the loop
        // already returns it, since BandwidthRateLimit.isActive() is always true.
        return bandwidthRateLimits[bandwidthRateLimits.length - 1];
    }

    /**
     * Returns the active datarate when the user is away, or unlimited if the
     * service is not running.
     * 
     * @return The active datarate when the user is away.
     */
    public synchronized long getUserAwayBandwidth() {
        // While stopped, no limit is consulted and the unlimited rate is returned.
        if (!isRunning) {
            return BandwidthRate.unlimited().asBytesPerSecond();
        }
        return getActiveBandwidthRateService().getUserAwayBandwidth();
    }

    /**
     * Returns the active datarate when the user is present, or unlimited if
     * the service is not running.
     * 
     * @return The active datarate when the user is present.
     */
    public synchronized long getUserPresentBandwidth() {
        if (!isRunning) {
            return BandwidthRate.unlimited().asBytesPerSecond();
        }
        return getActiveBandwidthRateService().getUserPresentBandwidth();
    }

}
