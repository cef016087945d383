/*
 * At startup, copies the OS name and version reported by the injected provider into the os.name
 * and os.version properties through SystemProperties, logging each value it sets. A blank or
 * missing value is skipped and the existing property is left as it was. include returns false when
 * deauth is true, leaving the job out in that case.
 */
package com.renrilin.service.app;

import com.renrilin.deviceinformation.OsInformationProvider;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ServiceStartupJob;
import com.renrilin.utils.SystemProperties;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Sets the OS name and version system properties from the OS information provider.
 */
public class SystemPropertiesSetStartupJob implements ServiceStartupJob {

    private static final Logger log = LoggerFactory.getLogger(SystemPropertiesSetStartupJob.class);

    private static final String OS_NAME = "os.name";
    private static final String OS_VERSION = "os.version";

    private final OsInformationProvider provider;

    @Inject
    public SystemPropertiesSetStartupJob(OsInformationProvider provider) {
        this.provider = provider;
    }

    @Override
    public boolean include(boolean deauth) {
        return !deauth;
    }

    @Override
    public void run() {
        // The OS NAME
        String osNameProperty = provider.get().getProperties().getProperty(OS_NAME);
        // isNotBlank rejects null, empty and whitespace-only values, so a provider without an
        // os.name entry changes nothing.
        if (StringUtils.isNotBlank(osNameProperty)) {
            SystemProperties.setProperty(OS_NAME, osNameProperty);
            log.info("Set OS Name to " + osNameProperty);
        }

        // The OS Version
        String osVersionProperty = provider.get().getProperties()
                .getProperty(OS_VERSION);
        // The version comes from a second provider.get() call, checked under the same blank rule.
        if (StringUtils.isNotBlank(osVersionProperty)) {
            SystemProperties.setProperty(OS_VERSION, osVersionProperty);
            log.info("Set OS Version to " + osVersionProperty);
        }
    }
}
