/*
 * A startup job that overrides the program's version number from a "version" service argument, and
 * only in a dev environment when not deauthorized.
 */
package com.renrilin.service.version;

import com.ixlatra.common.CPVersion;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ServiceStartupJob;
import com.renrilin.service.app.ServiceArguments;
import com.renrilin.utils.SystemProperties;

import javax.inject.Inject;

public class VersionArgForDevStartupJob implements ServiceStartupJob {

    private static final Logger log = LoggerFactory.getLogger(VersionArgForDevStartupJob.class);
    private final ServiceArguments arguments;

    @Inject
    public VersionArgForDevStartupJob(final ServiceArguments arguments) {
        this.arguments = arguments;
    }

    public void run() {
        arguments.getOptional("version").ifPresent(version -> {
            // The argument must parse as a long, or parseLong throws NumberFormatException out of
            // run; without the argument, nothing changes.
            CPVersion.setVersion(Long.parseLong(version));
            log.info("VERSION CHANGED to " + CPVersion.asString());
        });
    }

    public boolean include(final boolean deauth) {
        return !deauth && SystemProperties.isDevEnv();
    }
}
