/*
 * Chooses the level for a log message about a file: when marker-file logging is enabled and the
 * file name ends with the configured extension, the message goes out at info; otherwise it goes
 * out at the caller's level. debug and trace are thin entry points that pass that fallback level
 * to the shared log method. Both settings live in Config and take effect only after a restart.
 */
package com.renrilin.engine.v3.log;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.StringProperty;

import org.apache.logging.log4j.Level;

public class MarkerFileLogger {
    private static final Logger log = LoggerFactory.getLogger(MarkerFileLogger.class, "V3E::");

    @PropertyContainer
    public static class Config {
        @Property(name = "c42.engine.v3.marker.file.enable", defaultValue = "true", requiresRestart = true)
        @PropertyDescription("If the events around .cpmarker files should be logged."
            + "This is a made up file type for monitoring without getting flooded with logs.")
        static final BooleanProperty LOG_MARKER_FILE_EVENTS = BooleanProperty.create();

        @Property(name = "c42.engine.v3.marker.file.extension", defaultValue = "cpmarker", requiresRestart = true)
        @PropertyDescription("File extension that will be used to identify marker files. "
            + "Marker files are a file type that will be logged at info level so that you can "
            + "watch activity without getting flooded.")
        static final StringProperty MARKER_FILE_EXTENSION = StringProperty.create();
    }

    public static void debug(String fileName, String msg, Object... objects) {
        log(Level.DEBUG, fileName, msg, objects);
    }

    public static void trace(String fileName, String msg, Object... objects) {
        log(Level.TRACE, fileName, msg, objects);
    }

    /**
     * disabledLogLevel is the level used whenever the marker rule does not apply. fileName is read
     * only when the feature is enabled, so a null name fails only in that case.
     */
    private static void log(Level disabledLogLevel, String fileName, String msg, Object... objects) {
        if (Config.LOG_MARKER_FILE_EVENTS.getValueAsPrimitive()) {
            // This is a plain suffix match with no leading dot, so with the default "cpmarker"
            // both "a.cpmarker" and "acpmarker" go to info, while "a.txt" stays at debug or trace.
            if (fileName.endsWith(Config.MARKER_FILE_EXTENSION.getValue())) {
                log.info(msg, objects);
            } else {
                log.log(disabledLogLevel, msg, objects);
            }
        } else {
            log.log(disabledLogLevel, msg, objects);
        }
    }
}
