package com.renrilin.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One reentrant lock per key, made while used and dropped once no thread holds or waits for it.
 */
public class KeyedLocker<K> {

    private final Map<K, Entry> locks = new HashMap<>();

    private static class Entry {
        final ReentrantLock lock = new ReentrantLock();
        int users;
    }

    public AcquiredLock lock(final K key) {
        final Entry entry;
        synchronized (locks) {
            entry = locks.computeIfAbsent(key, k -> new Entry());
            entry.users++;
        }
        entry.lock.lock();
        return new AcquiredLock(entry.lock, () -> {
            synchronized (locks) {
                if (--entry.users == 0) {
                    locks.remove(key);
                }
            }
        });
    }
}
