/*
 * Adapts a native DBIterator to IDBIterator and owns a read lock the caller already acquired, as
 * ClientLevelDBAdapter.iterator does. Navigation and access calls pass through unchanged. The lock
 * is released only by close.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.IDBIterator;
import com.renrilin.jna.leveldb.api.DBIterator;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ClientLevelDBIteratorAdapter implements IDBIterator, AutoCloseable {

    private final DBIterator iterator;

    private final ReentrantReadWriteLock.ReadLock heldLock;

    public ClientLevelDBIteratorAdapter(DBIterator iterator, ReentrantReadWriteLock.ReadLock heldLock) {
        this.iterator = iterator;
        this.heldLock = heldLock;
    }

    @Override
    public boolean valid() {
        return iterator.valid();
    }
    
    /**
     * checkStatus has no effect, so both valid overloads return the same answer.
     */
    @Override
    public boolean valid(boolean checkStatus) {
        // ignore checkStatus parameter
        return iterator.valid();
    }

    @Override
    public Map.Entry<byte[], byte[]> get() throws IOException {
        return iterator.get();
    }

    @Override
    public byte[] key() throws IOException {
        return iterator.key();
    }

    @Override
    public byte[] value() throws IOException {
        return iterator.value();
    }

    @Override
    public void next() {
        iterator.next();
    }

    @Override
    public void prev() {
        iterator.prev();
    }

    @Override
    public void seek(byte[] key) {
        iterator.seek(key);
    }

    @Override
    public void seekToFirst() {
        iterator.seekToFirst();
    }

    @Override
    public void seekToLast() {
        iterator.seekToLast();
    }

    @Override
    public void close() {
        // The native iterator is closed before the lock is released, so a reopen cannot close the
        // database under it. Read-lock holds are per thread, so close must run once, on the thread
        // that created the iterator.
        iterator.close();
        heldLock.unlock();
    }
}
