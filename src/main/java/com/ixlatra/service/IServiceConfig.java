package com.ixlatra.service;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.peer.ConfigUpdater;
import com.renrilin.service.IPlatformService;

/**
 * Provides access to the service's {@link ServiceConfig} and saves it.
 */
public interface IServiceConfig extends IPlatformService {

    ServiceConfig getConfig();

    void saveConfig();

    void saveConfigNow();

    /**
     * Unlike the other save methods, this one returns a result for the caller to inspect.
     */
    ConfigUpdater.Result saveConfig(long waitTime);

    void persist();

}
