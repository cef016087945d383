// Stand-in for the vendor's system-watcher library, written from its callers: runs each registered check on one daemon thread, getDelay() milliseconds after it was added and then that long (read again after every run) after its previous run ended; callers that want a result at once run the check themselves.
package com.renrilin.watcher;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class SystemWatcher {
    private static final Logger log = LoggerFactory.getLogger(SystemWatcher.class);

    private static final Map<ISystemCheck, ScheduledFuture<?>> checks = new ConcurrentHashMap<>();
    private static final Map<ISystemCheck, Boolean> lastResults = new ConcurrentHashMap<>();
    private static ScheduledExecutorService executor;

    private SystemWatcher() {
    }

    /**
     * Adding a check that is already registered does nothing.
     */
    public static synchronized void addSystemCheck(ISystemCheck check) {
        if (checks.containsKey(check)) {
            return;
        }
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "SystemWatcher");
                t.setDaemon(true);
                return t;
            });
        }
        checks.put(check, executor.schedule(() -> run(check), Math.max(1L, check.getDelay()), TimeUnit.MILLISECONDS));
    }

    private static void run(ISystemCheck check) {
        try {
            boolean ok = check.performCheck();
            lastResults.put(check, ok);
            if (!ok) {
                log.debug("System check reported failure; check={}", check);
            }
        } catch (RuntimeException e) {
            lastResults.put(check, false);
            log.warn("System check failed; check={}", check, e);
        }
        synchronized (SystemWatcher.class) {
            if (checks.containsKey(check) && executor != null) {
                checks.put(check, executor.schedule(() -> run(check), Math.max(1L, check.getDelay()), TimeUnit.MILLISECONDS));
            }
        }
    }

    public static synchronized void removeSystemCheck(ISystemCheck check) {
        ScheduledFuture<?> f = checks.remove(check);
        if (f != null) {
            f.cancel(false);
        }
        lastResults.remove(check);
    }

    /**
     * Cancels every check and ends the thread.
     */
    public static synchronized void stop() {
        checks.values().forEach(f -> f.cancel(false));
        checks.clear();
        lastResults.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public static void log() {
        StringBuilder sb = new StringBuilder("SystemWatcher checks:");
        checks.keySet().forEach(c -> sb.append("\n  ").append(c.getClass().getSimpleName()).append(" every ")
                .append(c.getDelay()).append("ms, last result=").append(lastResults.get(c)));
        log.info(sb.toString());
    }
}
