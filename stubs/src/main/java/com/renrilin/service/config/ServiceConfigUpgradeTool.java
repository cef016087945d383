// Stand-in for the vendor's service config library, written from its callers: the service config kept as XML in the universal storage.
package com.renrilin.service.config;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ServiceStartupJob;

import javax.inject.Inject;

/**
 * Brings a stored config up to what this version expects: a config saved without its install
 * version gets the running version, so the upgrade checks have a starting point.
 */
public class ServiceConfigUpgradeTool implements ServiceStartupJob {

    private static final Logger log = LoggerFactory.getLogger(ServiceConfigUpgradeTool.class);

    private final IServiceConfig configProvider;

    @Inject
    ServiceConfigUpgradeTool(IServiceConfig configProvider) {
        this.configProvider = configProvider;
    }

    @Override
    public boolean include(boolean deauth) {
        return true;
    }

    @Override
    public void run() {
        ServiceConfig config = configProvider.getConfig();
        if (config.installVersion.getValue() == null) {
            log.info("Config has no install version, setting it to {}", CPVersion.getVersion());
            config.installVersion.setValue(CPVersion.getVersion());
            configProvider.persist();
        }
    }
}
