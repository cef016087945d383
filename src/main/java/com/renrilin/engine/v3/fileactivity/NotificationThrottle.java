/*
 * Rate-limits notifications per key. The first request for a key fires its callback at once and
 * opens a window of the configured delay on the scheduled executor. Requests that arrive within
 * that window only increment the key's counter.
 */
package com.renrilin.engine.v3.fileactivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

public class NotificationThrottle<K> {
    private final Map<K, LongAdder> pendingNotifications = new ConcurrentHashMap<>(2);
    private final long delay;
    private final TimeUnit timeUnit;
    private final ScheduledExecutorService executorService;


    public NotificationThrottle(ScheduledExecutorService executorService, long delay, TimeUnit timeUnit) {
        this.executorService = executorService;
        this.delay = delay;
        this.timeUnit = timeUnit;
    }

    public void throttledNotify(K key, Callback callback) {
        pendingNotifications
            .computeIfAbsent(key, k -> insertMappingFunction(key, callback))
            .increment();
    }

    private LongAdder insertMappingFunction(K key, Callback callback) {
        callback.fireNotification();

        // When the window ends the key is removed, so the next request fires at once again. For
        // example, three requests in one window give a count of 3, one immediate notification and
        // one trailing notification, and the trailing one uses the first request's callback.
        final Runnable cleanupRunnable = () -> {
            LongAdder notificationCount = pendingNotifications.remove(key);
            // the first request already fired; fire once more if further requests arrived meanwhile
            if (notificationCount.longValue() > 1) {
                callback.fireNotification();
            }
        };
        executorService.schedule(cleanupRunnable, delay, timeUnit);

        return new LongAdder();
    }

    int numScheduledEntries() {
        return pendingNotifications.size();
    }

    public interface Callback {
        void fireNotification();
    }

}
