/*
 * Entry points that log the call and hand off to CPService: main passes its arguments through
 * unchanged, and stop calls CPService.stop.
 */
package com.ixlatra.service;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class LorbeTecService {
    private static final Logger log = LoggerFactory.getLogger(LorbeTecService.class);

    public static void stop() {
        log.info("LorbeTecService wrapper stop() called");
        CPService.stop();
    }

    public static void main(String[] args) {
        log.info("LorbeTecService wrapper main() called");
        CPService.main(args);
    }
}
