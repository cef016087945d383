package com.renrilin.utils;

import java.util.Timer;
import java.util.TimerTask;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Makes daemon timers, and timer tasks whose failures are logged instead of killing the timer.
 */
public class TimerService {

    private static final Logger log = LoggerFactory.getLogger(TimerService.class);

    public Timer createTimer(final String name) {
        return new Timer(name, true);
    }

    public static TimerTask wrap(final Runnable task) {
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    log.warn("Timer task failed", t);
                }
            }
        };
    }
}
