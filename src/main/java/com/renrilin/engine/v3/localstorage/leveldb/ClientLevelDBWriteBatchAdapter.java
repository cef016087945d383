/*
 * Adapts a native WriteBatch to IDBWriteBatch and carries the read lock taken by
 * ClientLevelDBAdapter.createWriteBatch. Edits stay buffered until the batch is passed to
 * ClientLevelDBAdapter.write.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.IDBWriteBatch;
import com.renrilin.jna.leveldb.api.WriteBatch;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ClientLevelDBWriteBatchAdapter implements IDBWriteBatch {

    private final WriteBatch writeBatch;

    private final ReentrantReadWriteLock.ReadLock heldLock;

    public ClientLevelDBWriteBatchAdapter(WriteBatch writeBatch, ReentrantReadWriteLock.ReadLock heldLock) {
        this.writeBatch = writeBatch;
        this.heldLock = heldLock;
    }

    @Override
    public void put(byte[] key, byte[] val) {
        writeBatch.put(key, val);
    }

    @Override
    public void delete(byte[] key) {
        writeBatch.delete(key);
    }

    @Override
    public void clear() {
        writeBatch.clear();
    }

    @Override
    public int size() {
        return writeBatch.size();
    }

    @Override
    public boolean isEmpty() {
        return writeBatch.isEmpty();
    }

    @Override
    public void close() {
        // The same order as the iterator applies: close the native batch, then release the read
        // lock. Call this once, on the thread that created the batch.
        writeBatch.close();
        heldLock.unlock();
    }

    /**
     * This package-private accessor is used by ClientLevelDBAdapter.write to submit the native
     * batch.
     */
    WriteBatch getWriteBatch() {
        return writeBatch;
    }
}
