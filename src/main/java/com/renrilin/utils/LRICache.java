package com.renrilin.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of limited size that drops the least recently inserted entry when full.
 */
public class LRICache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int capacity;

    public LRICache(final int capacity) {
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
        return size() > capacity;
    }
}
