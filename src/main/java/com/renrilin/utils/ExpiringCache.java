package com.renrilin.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A process-wide cache of values by group and key that forget them a minute after they are put.
 */
public class ExpiringCache {

    private static final long EXPIRE_MILLIS = 60_000L;

    private static final ExpiringCache INSTANCE = new ExpiringCache();

    private final Map<String, Map<String, Entry>> groups = new HashMap<>();

    private record Entry(Object value, long expires) {
    }

    public static ExpiringCache getInstance() {
        return INSTANCE;
    }

    /** The cached value, or null when there is none or it has expired. */
    public synchronized Object get(final String group, final String key) {
        final Map<String, Entry> entries = groups.get(group);
        if (entries == null) {
            return null;
        }
        final Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expires() <= Time.getNowInMillis()) {
            entries.remove(key);
            return null;
        }
        return entry.value();
    }

    public synchronized void put(final String group, final String key, final Object value) throws InvalidEntryException {
        if (group == null || key == null || value == null) {
            throw new InvalidEntryException("Null group, key or value; group=" + group + ", key=" + key);
        }
        final long now = Time.getNowInMillis();
        final Map<String, Entry> entries = groups.computeIfAbsent(group, g -> new HashMap<>());
        entries.values().removeIf(e -> e.expires() <= now);
        entries.put(key, new Entry(value, now + EXPIRE_MILLIS));
    }
}
