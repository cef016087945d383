// Stand-in for the vendor's LevelDB binding, written from its callers: a positioned iterator over org.iq80.leveldb.
package com.renrilin.jna.leveldb.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Map;

/**
 * org.iq80.leveldb iterates forward only, so prev and seekToLast find keys by seeking: a binary
 * search over the next byte of a key, one level of the key at a time. That relies on the unsigned
 * bytewise key order every database here uses.
 */
public final class DBIterator implements AutoCloseable {

    /**
     * Entries walked under one prefix before narrowing it by a byte.
     */
    private static final int SCAN_LIMIT = 16;

    private final org.iq80.leveldb.DBIterator iterator;
    private Map.Entry<byte[], byte[]> current;

    DBIterator(org.iq80.leveldb.DBIterator iterator) {
        this.iterator = iterator;
    }

    public boolean valid() {
        return current != null;
    }

    public Map.Entry<byte[], byte[]> get() {
        if (current == null) {
            throw new IllegalStateException("Iterator is not positioned on an entry");
        }
        return current;
    }

    public byte[] key() {
        return get().getKey();
    }

    public byte[] value() {
        return get().getValue();
    }

    public void next() {
        get();
        iterator.next();
        current = peek();
    }

    /**
     * Moves to the greatest key below the current one: the longest prefix of the current key from
     * which a lower key is reachable is found first, then the greatest key under it.
     */
    public void prev() {
        byte[] key = key();
        if (!hasKeyBetween(new byte[0], key)) {
            current = null;
            return;
        }
        int low = 0;
        int high = key.length - 1;
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (hasKeyBetween(Arrays.copyOf(key, mid), key)) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        byte[] prefix = Arrays.copyOf(key, low);
        int nextByte = greatestNextByte(prefix, key[low] & 0xFF);
        if (nextByte < 0) {
            seek(prefix);
        } else {
            seekToLastWithPrefix(append(prefix, nextByte));
        }
    }

    public void seek(byte[] key) {
        iterator.seek(key);
        current = peek();
    }

    public void seekToFirst() {
        iterator.seekToFirst();
        current = peek();
    }

    public void seekToLast() {
        seekToFirst();
        if (current != null) {
            seekToLastWithPrefix(new byte[0]);
        }
    }

    @Override
    public void close() {
        try {
            iterator.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Map.Entry<byte[], byte[]> peek() {
        return iterator.hasNext() ? iterator.peekNext() : null;
    }

    private boolean hasKeyBetween(byte[] from, byte[] to) {
        iterator.seek(from);
        return iterator.hasNext() && Arrays.compareUnsigned(iterator.peekNext().getKey(), to) < 0;
    }

    /**
     * The greatest byte below limit that follows the prefix in some key, or -1.
     */
    private int greatestNextByte(byte[] prefix, int limit) {
        int low = -1;
        int high = limit - 1;
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            iterator.seek(append(prefix, mid));
            byte[] found = iterator.hasNext() ? iterator.peekNext().getKey() : null;
            if (found != null && found.length > prefix.length && startsWith(found, prefix)
                    && (found[prefix.length] & 0xFF) < limit) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    /**
     * Some key must start with the prefix.
     */
    private void seekToLastWithPrefix(byte[] prefix) {
        while (true) {
            iterator.seek(prefix);
            byte[] last = null;
            for (int i = 0; i < SCAN_LIMIT && hasNextWithPrefix(prefix); i++) {
                last = iterator.next().getKey();
            }
            if (!hasNextWithPrefix(prefix)) {
                seek(last);
                return;
            }
            prefix = append(prefix, greatestNextByte(prefix, 256));
        }
    }

    private boolean hasNextWithPrefix(byte[] prefix) {
        return iterator.hasNext() && startsWith(iterator.peekNext().getKey(), prefix);
    }

    private static boolean startsWith(byte[] key, byte[] prefix) {
        return key.length >= prefix.length && Arrays.equals(key, 0, prefix.length, prefix, 0, prefix.length);
    }

    private static byte[] append(byte[] prefix, int nextByte) {
        byte[] key = Arrays.copyOf(prefix, prefix.length + 1);
        key[prefix.length] = (byte) nextByte;
        return key;
    }
}
