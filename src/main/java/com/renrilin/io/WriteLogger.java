package com.renrilin.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Records the durable writes of files, for tracing what the agent writes to the disk.
 */
public final class WriteLogger {
    private static final Logger log = LoggerFactory.getLogger(WriteLogger.class);

    private WriteLogger() {
    }

    public static void log(String what) {
        log.debug("WRITE {}", what);
    }
}
