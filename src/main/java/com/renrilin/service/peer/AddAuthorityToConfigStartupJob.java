/*
 * Startup job that fills in a missing peer authority address in the service config, taking it from
 * the social network model's CPC computer. It leaves the config untouched if a non-blank authority
 * address is already configured, or if the model has no CPC or the CPC has a blank address.
 * Otherwise it sets the primary and secondary addresses on an authority object, stores that object
 * in the config item and persists the config. It is included regardless of deauth.
 */
package com.renrilin.service.peer;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.model.IServiceModel;
import com.renrilin.config.ConfigItem;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ServiceStartupJob;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class AddAuthorityToConfigStartupJob implements ServiceStartupJob {
    private static final Logger log = LoggerFactory.getLogger(AddAuthorityToConfigStartupJob.class);
    private final IServiceConfig configProvider;
    private final IServiceModel model;

    @Inject
    public AddAuthorityToConfigStartupJob(IServiceConfig configProvider, IServiceModel model) {
        this.configProvider = configProvider;
        this.model = model;
    }

    @Override
    public void run() {
        ConfigItem<AuthorityLocation> authorityConfigItem = configProvider.getConfig().servicePeer.authority;
        AuthorityLocation authority = authorityConfigItem.getValue();
        // A configured non-blank address wins, and the model is never consulted.
        if (authority != null && StringUtils.isNotBlank(authority.getAddress())) {
            return;
        }
        Computer cpc = model.getSocialNetworkModel().getCPC();
        // There is nothing to copy from, so the config stays as is and persist is not called.
        if (cpc == null || StringUtils.isBlank(cpc.getAddress())) {
            return;
        }

        // Starts from a copy of the existing authority when there is one, or a fresh object
        // otherwise. Only the two addresses are set below.
        AuthorityLocation newAuthority = authority == null ? new AuthorityLocation() : AuthorityLocation.copy(authority);
        // The guard above tests getAddress, but the value stored is getFullAddress, with the
        // public address as the secondary.
        newAuthority.setAddress(cpc.getFullAddress());
        newAuthority.setSecondaryAddress(cpc.getPublicAddress());
        log.warn("MISSING authority in config, saving from model! " + newAuthority);
        authorityConfigItem.setValue(newAuthority);
        configProvider.persist();
    }

    @Override
    public boolean include(boolean deauth) {
        return true;
    }
}
