/*
 * Forwards native log lines to the Java logger under the NATIVE:: prefix, translating native
 * integer levels to log4j levels.
 */
package com.renrilin.os.mac;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.INativeLogger;

import org.apache.logging.log4j.Level;

public class MacNativeLogger implements INativeLogger {
	private static final Logger log = LoggerFactory.getLogger(MacNativeLogger.class, "NATIVE::");
	/**
	 * Kept in an instance field so the callback object stays reachable for as long as native code
	 * may invoke it.
	 */
	private final MacLoggerLibrary.c42_log_line_callback callback = (s, i) -> log.log(logLevelFromNative(i), s);

	public void initializeLogger() {
		MacLoggerLibrary.INSTANCE.c42_initialize_logger(this.callback);
	}

	/**
	 * Levels 2 and 3 both map to INFO, and any unknown value is logged at debug and then also
	 * treated as INFO.
	 */
	private Level logLevelFromNative(final int nativeLogLevel) {
		switch (nativeLogLevel) {
			case 0:
				return Level.TRACE;
			case 1:
				return Level.DEBUG;
			case 2:
				return Level.INFO;
			case 3:
				return Level.INFO;
			case 4:
				return Level.WARN;
			case 5:
				return Level.ERROR;
			case 6:
				return Level.FATAL;
			default:
				log.debug("Unhandled log level={}, returning INFO", nativeLogLevel);
				return Level.INFO;
		}
	}
}
