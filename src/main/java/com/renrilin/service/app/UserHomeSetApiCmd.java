/*
 * API command, usable without authentication, that stores a user home path in the service config
 * and saves it. exec returns null on every path, including when it skips a blank value or a locked
 * userHome setting.
 */
package com.renrilin.service.app;

import com.ixlatra.service.IServiceConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.NoAuthRequired;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/** Sets the user home in the service config unless it is blank or locked. */
@NoAuthRequired
public class UserHomeSetApiCmd extends ApiClientCmd<Void> {

    private static final Logger log = LoggerFactory.getLogger(UserHomeSetApiCmd.class);

    @Inject private IServiceConfig config;

    public UserHomeSetApiCmd(String userHome) {
        this.userHome = userHome;
    }

    /** The user home. */
    private String userHome;

    /** {@inheritDoc} */
    @Override
    public Void exec() {
        // Blank covers null, empty and whitespace-only input.
        if (StringUtils.isBlank(userHome)) {
            log.debug("SKIP setting user home, must not be blank.");
            return null;
        }
        // A locked value is kept even if it differs from the one passed in.
        if (config.getConfig().userHome.isLocked()) {
            log.debug("SKIP setting user home, it's locked and already set.");
            return null;
        }
        log.info("SET user home to {}", userHome);
        config.getConfig().userHome.setValue(userHome);
        // The config is saved only after a value was set; neither skip path saves.
        config.saveConfig();
        return null;
    }
}
