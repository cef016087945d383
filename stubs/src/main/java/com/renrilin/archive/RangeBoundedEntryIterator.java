// Stand-in for the vendor's archive library, written from its callers: typed entries of one virtual table's key range.
package com.renrilin.archive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * Stops past getLastKeyInRange and skips keys inside the bounds that isInRange refuses. Keys are
 * compared as unsigned bytes. The iterator only moves forward: a seek to a key before the last one
 * stood on reads as invalid unless invalidateLastKey is called first.
 */
public abstract class RangeBoundedEntryIterator<K, V> extends AbstractLevelDBFile.EntryIterator<K, V> {

    private byte[] lastKey;

    protected RangeBoundedEntryIterator(IDBIterator iterator) {
        super(iterator);
    }

    protected abstract byte[] getFirstKeyInRange();

    protected abstract byte[] getLastKeyInRange();

    protected abstract boolean isInRange(byte[] key);

    protected void invalidateLastKey() {
        lastKey = null;
    }

    @Override
    public void seekToFirst() {
        invalidateLastKey();
        seekToBytes(getFirstKeyInRange());
    }

    public void seekToBytes(byte[] key) {
        getIterator().seek(key);
        skipOutOfRange();
    }

    @Override
    public boolean valid() {
        if (!getIterator().valid()) {
            return false;
        }
        byte[] key = currentKey();
        return beforeEnd(key) && isInRange(key) && (lastKey == null || Arrays.compareUnsigned(key, lastKey) > 0);
    }

    @Override
    public void next() {
        lastKey = currentKey();
        getIterator().next();
        skipOutOfRange();
    }

    private void skipOutOfRange() {
        while (getIterator().valid()) {
            byte[] key = currentKey();
            if (!beforeEnd(key) || isInRange(key)) {
                return;
            }
            getIterator().next();
        }
    }

    private boolean beforeEnd(byte[] key) {
        return Arrays.compareUnsigned(key, getLastKeyInRange()) <= 0;
    }

    private byte[] currentKey() {
        try {
            return getIterator().key();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
