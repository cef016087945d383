/*
 * Holds a set of paths waiting to be scanned, stored as keys with prefix byte 21 in a shared
 * key-value store, each paired with an empty ActiveScanPathRecord value. Paths are added and
 * removed one at a time. They are peeked through ScanTodoQueueIterator, which yields the first
 * in-range key, and cleared by walking that iterator and deleting each key. Every value is the
 * same empty record, so the path keys alone carry the queue's content, and adding a path twice
 * leaves one entry.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IDBIterator;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.archive.utils.LevelDbUtils;
import com.renrilin.engine.v3.filechain.IKeyValueStore;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.protos.client.V3LocalStorage.ActiveScanPathRecord;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class ScanTodoQueueVirtualTable extends VirtualDBTable {

    /**
     * Used only to size LAST_KEY; nothing here limits the length of paths passed to toKeyBytes.
     */
    private static final int MAX_PATH_LEN = 1024;

    ScanTodoQueueVirtualTable(IKeyValueStore db) {
        super(db);
        db.logVirtualTableLegend(this.getClass().getName(), (byte) 21);
    }

    private static final byte[] FIRST_KEY = createBoundaryKey((byte)0, 1);
    private static final byte[] LAST_KEY = createBoundaryKey((byte)-1, MAX_PATH_LEN + 1);
    /**
     * Serialized form of an ActiveScanPathRecord with no fields set, written as the value for
     * every queued path.
     */
    private static byte[] emptyRecordBytes = ActiveScanPathRecord.newBuilder().build().toByteArray();

    private static byte[] createBoundaryKey(byte fillValue, int fillLength) {
        return createFilledWithPrefix((byte) 21, fillLength, fillValue);
    }

    /**
     * Returns the first path the iterator reaches after seekToFirst, so order follows the store's
     * key ordering, not insertion order. An empty queue gives LocalStorageResult.empty(), and the
     * returned entry stays queued until scanRemovePathTodo removes it.
     */
    public LocalStorageResult<String> scanPeekPathTodo() throws IOException {
        try(ScanTodoQueueIterator it = iterator()) {
            it.seekToFirst();
            if (!it.valid()) {
                return LocalStorageResult.empty();
            }

            return LocalStorageResult.of(it.key());
        }
    }

    /**
     * Blank paths are rejected by toKeyBytes; re-adding a queued path rewrites the same key.
     */
    public void scanAddPathTodo(String path) throws IOException {
        byte[] key = toKeyBytes(path);
        getDB().put(key, emptyRecordBytes);
    }

    public void scanRemovePathTodo(String path) throws IOException {
        byte[] key = toKeyBytes(path);
        getDB().delete(key);
    }

    /**
     * Removes entries one by one while iterating. next() runs in finally after each delete, and
     * any exception ends the loop with the iterator closed.
     */
    public void scanClearPathTodo() throws IOException {
        try(ScanTodoQueueIterator it = iterator()) {
            it.seekToFirst();
            while (it.valid()) {
                try {
                    String path = it.key();
                    scanRemovePathTodo(path);
                } finally {
                    it.next();
                }
            }
        }
    }

    @Override
    protected ScanTodoQueueIterator iterator() {
        return new ScanTodoQueueIterator(getDB().iterator());
    }

    protected byte[] firstKey() {
        return FIRST_KEY;
    }

    protected byte[] lastKey() {
        return LAST_KEY;
    }

    @Override
    public void dump(OutputStream out) throws IOException {
        try(ScanTodoQueueIterator it = iterator()) {
            DBDumpUtil.dump(it, new DBDumpUtil.EntryDumpFunction<String, ActiveScanPathRecord>() {
                public String getHeader() {
                    return "path";
                }

                @Override
                public String getRow(String key, ActiveScanPathRecord value) {
                    return key;
                }
            }, out);
        }

    }

    ///
    /// Value helpers
    ///

    @VisibleForTesting
    protected static ActiveScanPathRecord fromRecordBytes(byte[] valueBytes) throws InvalidProtocolBufferException {
        // null stands for an absent value; otherwise the bytes are parsed with no field checks.
        if (valueBytes == null) {
            return null;
        }
        ActiveScanPathRecord entry = ActiveScanPathRecord.parseFrom(valueBytes);
        return entry;
    }

    ///
    /// Key helpers
    ///

    protected static byte[] toKeyBytes(String path) {
        Preconditions.checkArgument(!StringUtils.isBlank(path));
        return addPrefix((byte) 21, LevelDbUtils.fromString(path));
    }

    protected static String fromKeyBytes(byte[] keyBytes) {
        Preconditions.checkNotNull(keyBytes);
        // Drops the single prefix byte added by toKeyBytes and decodes the remaining bytes back
        // into the path.
        byte[] pathBytes = Arrays.copyOfRange(keyBytes, 1, keyBytes.length); // remove prefix
        return LevelDbUtils.toString(pathBytes);
    }

    protected static class ScanTodoQueueIterator extends RangeBoundedEntryIterator<String, ActiveScanPathRecord> {

        private ScanTodoQueueIterator(IDBIterator idbIterator) {
            super(idbIterator);
        }

        @Override
        protected String toKey(byte[] keyBytes) {
            return fromKeyBytes(keyBytes);
        }

        @Override
        protected ActiveScanPathRecord toValue(byte[] valueBytes) throws InvalidProtocolBufferException {
            return fromRecordBytes(valueBytes);
        }

        protected byte[] getFirstKeyInRange() {
            return FIRST_KEY;
        }

        protected byte[] getLastKeyInRange() {
            return LAST_KEY;
        }

        /**
         * Only the first byte is checked, so keys of any length starting with 21 belong to the
         * queue.
         */
        protected boolean isInRange(byte[] key) {
            return key[0] == 21;
        }
    }
}
