// Stand-in for the vendor's archive library, written from its callers: a table of keys under its own prefix in a shared store.
package com.renrilin.archive;

import com.renrilin.engine.v3.filechain.IKeyValueStore;
import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public abstract class VirtualDBTable {

    private final IKeyValueStore db;

    protected VirtualDBTable(IKeyValueStore db) {
        this.db = db;
    }

    protected IKeyValueStore getDB() {
        return db;
    }

    protected abstract AbstractLevelDBFile.EntryIterator<?, ?> iterator();

    protected abstract byte[] firstKey();

    protected abstract byte[] lastKey();

    public abstract void dump(OutputStream out) throws IOException;

    /**
     * Counts the entries by walking the table.
     */
    public long size() {
        try (AbstractLevelDBFile.EntryIterator<?, ?> it = iterator()) {
            long size = 0;
            it.seekToFirst();
            while (it.valid()) {
                size++;
                it.next();
            }
            return size;
        }
    }

    public boolean isEmpty() {
        try (AbstractLevelDBFile.EntryIterator<?, ?> it = iterator()) {
            it.seekToFirst();
            return !it.valid();
        }
    }

    /**
     * The prefix, then fill up to length bytes.
     */
    protected static byte[] createFilledWithPrefix(byte prefix, int length, byte fill) {
        return createFilledWithPrefix(new byte[] {prefix}, fill, length);
    }

    protected static byte[] createFilledWithPrefix(byte[] prefix, byte fill, int length) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, fill);
        System.arraycopy(prefix, 0, bytes, 0, Math.min(prefix.length, length));
        return bytes;
    }

    protected static byte[] addPrefix(byte prefix, byte[] bytes) {
        byte[] prefixed = new byte[bytes.length + 1];
        prefixed[0] = prefix;
        System.arraycopy(bytes, 0, prefixed, 1, bytes.length);
        return prefixed;
    }

    protected static String asHex(byte[] bytes) {
        return BaseEncoding.base16().lowerCase().encode(bytes);
    }

    protected static String asHex(ByteString bytes) {
        return asHex(bytes.toByteArray());
    }
}
