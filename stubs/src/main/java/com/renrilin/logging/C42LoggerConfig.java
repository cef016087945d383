// Stand-in for the vendor's logging library, written from its callers: hands on to the log4j2 configuration.
package com.renrilin.logging;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;

/** Reads and changes the levels of the running log4j2 configuration. */
public class C42LoggerConfig {

    /** Loads the log4j2 configuration file, replacing the one in place. */
    public static void reconfigure(final String configFile) {
        context().setConfigLocation(new File(configFile).toURI());
    }

    public static Level getRootLevel() {
        return context().getConfiguration().getRootLogger().getLevel();
    }

    public static void setRootLevel(final Level level) {
        Configurator.setRootLevel(level);
    }

    /** The effective level of the named logger; no name (null or "") is the root logger. */
    public static Level getLevel(final String name) {
        return context().getLogger(name == null ? LogManager.ROOT_LOGGER_NAME : name).getLevel();
    }

    public static void setLevel(final String name, final Level level) {
        Configurator.setLevel(name, level);
    }

    public static void setLevel(final Class<?> clazz, final Level level) {
        setLevel(clazz.getName(), level);
    }

    /** Logs the root level and every configured logger with its level. */
    public static void dumpLoggerConfig(final Logger log) {
        final Map<String, LoggerConfig> loggers = new TreeMap<>(context().getConfiguration().getLoggers());
        log.info("Logger config: root={}", getRootLevel());
        loggers.forEach((name, config) -> {
            if (!name.isEmpty()) {
                log.info("Logger config: {}={}", name, config.getLevel());
            }
        });
    }

    private static LoggerContext context() {
        return (LoggerContext) LogManager.getContext(false);
    }
}
