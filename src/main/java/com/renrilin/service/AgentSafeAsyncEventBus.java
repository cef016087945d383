/*
 * Async event bus that rethrows a rejected post to the caller. Before rethrowing, it logs a thread
 * dump for diagnosing blocked bus threads, at most once per five minutes across all threads.
 */
package com.renrilin.service;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.util.SafeAsyncEventBus;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

public class AgentSafeAsyncEventBus extends SafeAsyncEventBus {
    private final static Logger log = LoggerFactory.getLogger(AgentSafeAsyncEventBus.class);
    private static final long FIVE_MINUTES = 300000;

    /**
     * Starts at 0, so the first rejection ever seen always dumps threads.
     */
    private final AtomicLong lastLogEvent = new AtomicLong(0);

    public AgentSafeAsyncEventBus(Executor executor) {
        super(executor);
    }

    @Override
    public void post(Object event) {
        try {
            super.post(event);
        } catch (RejectedExecutionException e) {
            long currentTimeMillis = System.currentTimeMillis();
            // in order to avoid thrashing, dump threads at most once every five minutes
            if (currentTimeMillis - lastLogEvent.get() > FIVE_MINUTES) {
                // For example, with the last dump at 600000 and a rejection at 1000000, the gap of
                // 400000 exceeds 300000 and threads are dumped. A rejection at 1100000 then finds
                // a gap of 100000 and skips.
                long lastLogTimeMillis = lastLogEvent.getAndSet(currentTimeMillis);
                // Only the thread that actually updated the timestamp logs
                if (currentTimeMillis - lastLogTimeMillis > FIVE_MINUTES) {
                    logThreadDump();
                }
            }

            // Rethrown whether or not threads were dumped, so callers still see the rejection.
            throw e;
        }
    }
    
    private void logThreadDump() {
        log.info("Logging thread dump for observation of blocked EventBus threads:");

        log.info("-------------- THREADS --------------");
        LoggerFactory.getCustomLogger().getThreadDumpLogger().dumpThreadsToComAndThreadLogs();

        log.info("-------------- END THREADS --------------");
    }
}
