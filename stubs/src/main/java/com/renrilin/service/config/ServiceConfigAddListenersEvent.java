// Stand-in for the vendor's service config library, written from its callers: the service config kept as XML in the universal storage.
package com.renrilin.service.config;

import com.ixlatra.common.config.ServiceConfig;

/**
 * Asks services to add their listeners to a service config object.
 */
public class ServiceConfigAddListenersEvent {

    private final ServiceConfig config;

    public ServiceConfigAddListenersEvent(ServiceConfig config) {
        this.config = config;
    }

    public ServiceConfig getConfig() {
        return config;
    }
}
