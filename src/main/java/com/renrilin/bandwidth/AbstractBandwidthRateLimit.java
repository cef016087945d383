/*
 * Base for one bandwidth rate service: it keeps the CPService given at construction, reports the
 * away and present rates, can be started and stopped, and says whether it is active and which
 * ServiceType it is.
 */
package com.renrilin.bandwidth;

import com.ixlatra.service.CPService;

public abstract class AbstractBandwidthRateLimit {

    protected final CPService app;

    public AbstractBandwidthRateLimit(CPService app) {
        this.app = app;
    }

    abstract long getUserAwayBandwidth();

    abstract long getUserPresentBandwidth();

    abstract void start();

    abstract void stop();

    abstract boolean isActive();
    
    abstract BandwidthDatarateServiceManager.ServiceType getType();
}
