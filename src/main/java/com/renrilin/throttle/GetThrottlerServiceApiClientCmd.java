/*
 * An API command that returns the ThrottlerService injected through its setter; exec returns null
 * if the setter has not run.
 */
package com.renrilin.throttle;

import com.renrilin.service.ApiClientCmd;
import com.google.inject.Inject;

/**
 * ApiClientCmd to get the throttler service.
 */
public class GetThrottlerServiceApiClientCmd extends ApiClientCmd<ThrottlerService> {

    private ThrottlerService throttlerService;

    @Inject
    public void setThrottlerService(final ThrottlerService throttlersService) {
        this.throttlerService = throttlersService;
    }

    @Override
    public ThrottlerService exec() {
        return throttlerService;
    }
}
