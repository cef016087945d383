// Stand-in for the vendor's service config, written from its callers.
package com.ixlatra.common.config;

import com.renrilin.utils.properties.PathProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

/**
 * The application's install-time config.
 */
public final class AppConfig {

    private AppConfig() {
    }

    @PropertyContainer
    public static final class AppConfigProperties {

        private AppConfigProperties() {
        }

        @Property(name = "c42.app.conf.path", defaultValue = "conf", requiresRestart = true)
        @PropertyDescription("The folder of the installed config, relative to the install folder.")
        public static final PathProperty DEFAULT_PATH = PathProperty.create();
    }
}
