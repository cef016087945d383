package com.renrilin.engine.v3.localstorage;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Marks one generation of a backup session's data: a new one is made when the session's local
 * state starts over, so tags written under an older one no longer count.
 */
public final class DataSyncUid {

    private final long value;

    private DataSyncUid(long value) {
        this.value = value;
    }

    public static DataSyncUid of(long value) {
        return new DataSyncUid(value);
    }

    public static DataSyncUid generateNew() {
        long value;
        do {
            value = ThreadLocalRandom.current().nextLong();
        } while (value == 0);
        return new DataSyncUid(value);
    }

    public long asPrimitive() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataSyncUid && ((DataSyncUid) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
