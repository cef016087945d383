/*
 * Declares the timeouts and the depth limit used when services start and shut down, as annotated
 * static properties in a nested container class. Each property carries its key, a default value, a
 * description and whether a change needs a restart. Time values are read in seconds.
 */
package com.ixlatra.service;

import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;

import java.util.concurrent.TimeUnit;

public class ServiceTimeoutConfig {

    @PropertyContainer
    public static final class Config extends ServiceTimeoutConfig {

        /**
         * The default of 19 seconds can be changed while running, since requiresRestart is false.
         */
        @Property(name = "c42.all.service.shutdown.timeout.seconds", defaultValue = "19", requiresRestart = false)
        @PropertyDescription("The maximum time to wait for a service to shutdown.")
        public static final TimeProperty SHUTDOWN_WAIT_FOR_ALL_SERVICE = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * How deep to go through dependent services during the shutdown process.
         */
        @Property(name = "c42.service.shutdown.dependency.max.depth", defaultValue = "10", requiresRestart = false)
        @PropertyDescription("The maximum depth of dependent services.")
        public static final IntProperty SHUTDOWN_DEPENDENCY_MAX_DEPTH = IntProperty.create();

        // SERVICES START ==============================

        @Property(name = "c42.services.platform.startup.wait.seconds", defaultValue = "10", requiresRestart = true)
        @PropertyDescription("The maximum amount of time to wait for platform services during startup.")
        public static final TimeProperty PLATFORM_WAIT_FOR_SERVICES = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Universal services get 30 seconds by default, three times the platform wait. Changes
         * apply only after a restart.
         */
        @Property(name = "c42.services.universal.startup.wait.seconds", defaultValue = "30", requiresRestart = true)
        @PropertyDescription("The maximum amount of time to wait for universal services during startup.")
        public static final TimeProperty UNIVERSAL_WAIT_FOR_SERVICES = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Authorized services get the longest wait, 600 seconds, which is ten minutes. A new value
         * also takes effect only after a restart.
         */
        @Property(name = "c42.services.authorized.startup.wait.seconds", defaultValue = "600", requiresRestart = true)
        @PropertyDescription("The maximum amount of time to wait for authorized services during startup.")
        public static final TimeProperty AUTHORIZED_WAIT_FOR_SERVICES = TimeProperty.create(TimeUnit.SECONDS);

        // SERVICES END ==============================
    }
}
