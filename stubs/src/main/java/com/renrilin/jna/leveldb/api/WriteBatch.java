// Stand-in for the vendor's LevelDB binding, written from its callers: the batched changes, written by DB.write.
package com.renrilin.jna.leveldb.api;

import java.util.ArrayList;
import java.util.List;

public final class WriteBatch implements AutoCloseable {

    /**
     * A null value marks a delete.
     */
    private final List<byte[][]> changes = new ArrayList<>();

    WriteBatch() {
    }

    public void put(byte[] key, byte[] value) {
        changes.add(new byte[][] {key, value});
    }

    public void delete(byte[] key) {
        changes.add(new byte[][] {key, null});
    }

    public void clear() {
        changes.clear();
    }

    public int size() {
        return changes.size();
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    @Override
    public void close() {
        changes.clear();
    }

    void applyTo(org.iq80.leveldb.WriteBatch batch) {
        for (byte[][] change : changes) {
            if (change[1] == null) {
                batch.delete(change[0]);
            } else {
                batch.put(change[0], change[1]);
            }
        }
    }
}
