/*
 * Groups runtime properties into nested holder classes marked @PropertyContainer. Each field's
 * @Property annotation carries its key, default value and whether a change needs a restart, and
 * @PropertyDescription gives readable text. Groups cover the event bus executor, the scheduled and
 * message service executors, how many migration files are kept, and an HTTP server switch.
 */
package com.ixlatra.service;

import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;

import java.util.concurrent.TimeUnit;

/**
 * <strong>Some</strong> {@link Property}s used by CPS
 */
public final class CpsProperty {
    /**
     * The outer class and each nested holder have private constructors, so they serve only as
     * namespaces for static fields.
     */
    private CpsProperty() {}

    /**
     * Defaults are one initial thread, at most four, a five-second idle keep-alive and a queue of
     * 8192; all of them need a restart to take effect.
     */
    @PropertyContainer
    public static final class EventBus {
        private EventBus() {}

        /**
         * Initial number of event bus executor threads
         */
        @Property(name = "eventBus-initThreadCount", defaultValue = "1", requiresRestart = true)
        @PropertyDescription("Initial number of threads for the event bus executor")
        public static final IntProperty INIT_THREAD_COUNT = IntProperty.create();

        /**
         * Maximum number of event bus executor threads
         */
        @Property(name = "eventBus-maxThreadCount", defaultValue = "4", requiresRestart = true)
        @PropertyDescription("Maximum number of threads for the event bus executor")
        public static final IntProperty MAX_THREAD_COUNT = IntProperty.create();

        /**
         * How long to keep idle event bus executor threads alive
         */
        @Property(name = "eventBus-keepAlive", defaultValue = "5", requiresRestart = true)
        @PropertyDescription("How long to keep idle threads alive for the event bus executor")
        public static final TimeProperty KEEP_ALIVE_SECONDS = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Size of queue used by event bus executor
         */
        @Property(name = "eventBus-queueSize", defaultValue = "8192", requiresRestart = true)
        @PropertyDescription("Size of queue used by the event bus executor")
        public static final IntProperty QUEUE_SIZE = IntProperty.create();
    }

    /**
     * The scheduled executor has only an initial thread count, while the message executor also has
     * a maximum and a keep-alive.
     */
    @PropertyContainer
    public static final class ServiceExecutors {
        private ServiceExecutors() {}

        /**
         * Number of scheduled executor threads
         */
        @Property(name ="serviceScheduledExecutor-initThreadCount", defaultValue = "1", requiresRestart = true)
        @PropertyDescription("Initial number of threads for the scheduled service executor")
        public static final IntProperty SCHEDULED_INIT_THREAD_COUNT = IntProperty.create();

        /**
         * Initial number of message service executor threads
         */
        @Property(name = "serviceMessageExecutor-initThreadCount", defaultValue = "1", requiresRestart = true)
        @PropertyDescription("Initial number of threads for the message service executor")
        public static final IntProperty MSG_INIT_THREAD_COUNT = IntProperty.create();

        /**
         * Maximum number of message service executor threads
         */
        @Property(name = "serviceMessageExecutor-maxThreadCount", defaultValue = "4", requiresRestart = true)
        @PropertyDescription("Maximum number of threads for the message service executor")
        public static final IntProperty MSG_MAX_THREAD_COUNT = IntProperty.create();

        /**
         * How long to keep idle message service executor threads alive
         */
        @Property(name = "serviceMessageExecutor-keepAlive", defaultValue = "5", requiresRestart = true)
        @PropertyDescription("How long to keep idle threads alive for the message service executor")
        public static final TimeProperty MSG_KEEP_ALIVE_SECONDS = TimeProperty.create(TimeUnit.SECONDS);
    }

    /**
     * Its single property is marked as not needing a restart.
     */
    @PropertyContainer
    public static final class Migration {
        private Migration() {}

        /**
         * The maximum number of MIG files we keep locally
         */
        @Property(name ="c42.migration.numLocalBackupsToKeep", defaultValue = "1", requiresRestart = false)
        @PropertyDescription("The maximum number of MIG files we keep locally")
        public static final IntProperty NUM_LOCAL_BACKUPS_TO_KEEP = IntProperty.create();
    }

    /**
     * Defaults to false, so the HTTP server is enabled unless this is set.
     */
    @PropertyContainer
    public static final class HttpServer {
        private HttpServer() {}

        @Property(name = "httpServer-disabled", defaultValue = "false", requiresRestart = true)
        @PropertyDescription("Whether or not the http server is disabled")
        public static final BooleanProperty DISABLED = BooleanProperty.create();
    }
}
