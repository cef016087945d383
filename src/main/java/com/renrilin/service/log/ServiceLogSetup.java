/*
 * Prepares the log directory and the logging system at startup. configure is given the log
 * directory and creates it, then publishes it as the log-path system property and renames old log
 * files. Next it reconfigures logging from the configured file, but only when that file contains
 * no script tag, and then redirects standard output and error. The rename messages are collected
 * as strings and logged only at the end, after the logging configuration has been loaded.
 * Collaborators come either from injection or from the no-argument constructor.
 */
package com.renrilin.service.log;

import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.IC42LoggerConfigWrapper;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.LoggerFactoryWrapper;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.properties.PathProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class ServiceLogSetup {

    private static final Logger log = LoggerFactory.getLogger(ServiceLogSetup.class);

    private final FileUtilityService fileUtilityService;
    private final IC42LoggerConfigWrapper loggerConfig;
    private final LoggerFactoryWrapper loggerFactory;

    @PropertyContainer
    public static class ServiceLogConfig {

        @Property(name = "c42.log.path", defaultValue = "log", requiresRestart = true)
        @PropertyDescription("The path used for log files.")
        public static PathProperty LOG_PATH = PathProperty.create();

        @Property(name = "c42.log.config", defaultValue = "conf/service.log.xml", requiresRestart = true)
        @PropertyDescription("The path and filename of the logging configuration file.")
        public static PathProperty LOG_CONFIG = PathProperty.create();

    }

    /**
     * Builds its own collaborators: a new FileUtilityService and empty anonymous subclasses of the
     * two wrappers, so only the behaviour they inherit is used.
     */
    public ServiceLogSetup() {
        this(new FileUtilityService(), new IC42LoggerConfigWrapper() {
        }, new LoggerFactoryWrapper() {
        });
    }

    @Inject
    public ServiceLogSetup(final FileUtilityService fileUtilityService,
                           final IC42LoggerConfigWrapper loggerConfig,
                           final LoggerFactoryWrapper loggerFactory) {
        this.fileUtilityService = fileUtilityService;
        this.loggerConfig = loggerConfig;
        this.loggerFactory = loggerFactory;
    }

    /**
     * Nothing here catches exceptions from ensureDir, from setting the property or from
     * reconfigure. Failures inside fixLogNames are turned into messages instead.
     */
    public void configure(final Path logDir) {

        // Create the logs directory if non-existent
        this.fileUtilityService.ensureDir(logDir.toString());

        // Set the log PATH as System Property
        SystemProperties.setProperty(ServiceLogConfig.LOG_PATH, logDir);

        // Fix the log names
        final List<String> fixResults = this.fixLogNames(logDir.toString());

        // Reconfigure the loggers now that the log dir and other sys props are set
        final Path configFile = ServiceLogConfig.LOG_CONFIG.getValue();
        final String configFileAsString = this.fileUtilityService.fixSeparators(configFile.toString());
        // When the check fails, including when the file cannot be read, reconfigure is skipped and
        // no other configuration is loaded here.
        if (this.isCleanFromScripting(configFile)) {
            this.loggerConfig.reconfigure(configFileAsString);
        } else {
            log.warn("Logger configuration contains scripting in {}, using default logging configuration instead.", configFile);
        }

        // logger is configured, so redirect Java and App STDOUT and STDERR
        this.loggerFactory.redirectStandardOutAndError();

        // some logger is now configured, so we can dump info we collected
        fixResults.forEach(log::info);

    }

    /**
     * Returns true only when every line could be read and none contains "<script" in any letter
     * case. An IOException gives false, so an unreadable file is treated as containing scripting.
     */
    private boolean isCleanFromScripting(final Path configFile) {

        try {
            final Stream<String> stream = this.fileUtilityService.lines(configFile);
            return stream.noneMatch(line -> StringUtils.containsIgnoreCase(line, "<script"));
        } catch (IOException e) {
            log.warn("Unable to verify no scripting in logger configuration of file: {}", configFile, e);
            return false;
        }
    }

    /**
     * Returns messages instead of logging them. A missing directory yields one message and no
     * renames. An exception ends the loop, keeping the messages gathered so far plus one failure
     * message.
     */
    private List<String> fixLogNames(final String logDir) {
        final List<String> results = new ArrayList<>();

        try {
            final Path logPath = Paths.get(logDir);
            if (!this.fileUtilityService.exists(logPath)) {
                results.add(String.format("Log Path '%s' does not exist", logPath));
                return results;
            }

            // Log files to rename
            final Set<Path> logFiles = new HashSet<>(
                    Arrays.asList(
                            Paths.get(logDir, "backup_files.log"),
                            Paths.get(logDir, "history.log"),
                            Paths.get(logDir, "restore_files.log"),
                            Paths.get(logDir, "service.log")
                    )
            );
            // The set is a HashSet, so files are visited in no fixed order; each name is distinct,
            // so the order does not change which targets are chosen.
            for (Path logFilePath : logFiles) {
                if (!this.fileUtilityService.exists(logFilePath)) {
                    log.debug("SKIP renaming {}, doesn't exist.", logFilePath);
                    continue;
                }

                final String logFileName = logFilePath.getFileName().toString();
                // For example, history.log becomes history.log.0. replace would change every
                // ".log" in a name, but each listed name contains it once.
                final String newStyleName = logFileName.replace(".log", ".log.0");
                final Path newStylePath = Paths.get(logPath.toString(), newStyleName);
                if (!this.fileUtilityService.exists(newStylePath)) {
                    results.add(this.renameLogFile(logFilePath, newStylePath));
                } else {
                    // When the new-style name is already taken, the old file moves to a .bak name
                    // instead (for example service.log to service.log.bak), so the existing
                    // service.log.0 is left in place.
                    final Path backupLogFile = Paths.get(logPath.toString(), logFileName + ".bak");
                    results.add(this.renameLogFile(logFilePath, backupLogFile));
                }
            }
        } catch (Exception e) {
            results.add(String.format("Failed to fix log names.  Reason: %s", e));
        }

        return results;
    }

    /**
     * Failures are caught here and returned as a message, so one failed move does not stop the
     * remaining files from being processed.
     */
    private String renameLogFile(final Path fromLogFile, final Path toLogFile) {
        try {
            this.fileUtilityService.move(fromLogFile, toLogFile);
            return String.format("Renamed file: '%s' to '%s'", fromLogFile, toLogFile);
        } catch (Exception e) {
            return String.format("Failed to rename '%s' to '%s'.  Reason: %s", fromLogFile, toLogFile, e);
        }
    }
}
