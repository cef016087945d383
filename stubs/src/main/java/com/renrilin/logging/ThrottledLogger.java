// Stand-in for the vendor's logging library, written from its callers: a logger that logs once per key and interval.
package com.renrilin.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.renrilin.utils.Time;

/** Logs a message of a given key at most once per interval; the rest of that interval's messages are dropped. */
public class ThrottledLogger<K> {

    private final Logger log;
    private final long intervalMillis;
    private final Map<K, Long> lastLogged = new ConcurrentHashMap<>();

    public ThrottledLogger(final Logger log, final long intervalMillis) {
        this.log = log;
        this.intervalMillis = intervalMillis;
    }

    public void info(final K key, final String msg, final Object... args) {
        final long now = Time.getNowInMillis();
        final Long last = lastLogged.get(key);
        if (last == null || now - last >= intervalMillis) {
            lastLogged.put(key, now);
            log.info(msg, args);
        }
    }
}
