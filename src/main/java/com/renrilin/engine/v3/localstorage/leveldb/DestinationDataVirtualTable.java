/*
 * Keeps one DestinationDataRecord protobuf per destination in the shared key-value store, under
 * the fixed table byte 15 followed by the destination guid as a big-endian long, 9 bytes in all.
 * getRecord, putRecord and removeRecord go straight to the store with that key. DDIterator and
 * dump instead walk every key that carries the table byte and decode each one back into a guid and
 * a record.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IDBIterator;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.engine.v3.filechain.IKeyValueStore;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage.DestinationDataRecord;
import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class DestinationDataVirtualTable extends VirtualDBTable {

    private static final Logger log = LoggerFactory.getLogger(DestinationDataVirtualTable.class, "DB:: ");
    /**
     * 1 table byte + 8 guid bytes; fromKeyBytes and isInRange reject keys of any other length.
     */
    private static final int KEY_LEN = 1 + 8;

    /**
     * FIRST_KEY is built with fill 0x00 and a fill length of only 1, while LAST_KEY uses fill 0xFF
     * at the full 9-byte length.
     */
    private static final byte[] FIRST_KEY = createBoundaryKey((byte) 0x00, 1);
    private static final byte[] LAST_KEY = createBoundaryKey((byte) 0xFF, KEY_LEN);

    protected DestinationDataVirtualTable(IKeyValueStore db) {
        super(db);
        // 15 is the table byte that is also hard-coded in createBoundaryKey, toKeyBytes,
        // fromKeyBytes and isInRange, so changing it means changing every one of them.
        db.logVirtualTableLegend(this.getClass().getName(), (byte) 15);
    }

    private static byte[] createBoundaryKey(byte fillValue, int fillLength) {
        return createFilledWithPrefix((byte) 15, fillLength, fillValue);
    }

    /**
     * @return the most recent version of the DestinationDataRecord if present, or null if not present
     */
    public DestinationDataRecord getRecord(DestinationGuid destinationGuid) throws IOException {
        byte[] keyBytes = toKeyBytes(destinationGuid);
        byte[] recordBytes = getDB().get(keyBytes);

        // When the store returns null bytes, fromRecordBytes returns null rather than parsing,
        // which is how an absent destination yields a null record.
        DestinationDataRecord record = fromRecordBytes(recordBytes);
        log.trace("DestinationDataVirtualTable getRecord: key={} value={}", new Object[] {destinationGuid, record});
        return record;
    }

    public void putRecord(DestinationGuid destinationGuid, DestinationDataRecord record) throws IOException {
        byte[] keyBytes = toKeyBytes(destinationGuid);
        byte[] recordBytes = toRecordBytes(record);
        log.trace("DestinationDataVirtualTable putRecord: key={} value={}", new Object[] {destinationGuid, record});
        // The key depends only on the guid, so this replaces any earlier record stored for the
        // same destination.
        getDB().put(keyBytes, recordBytes);
    }

    public void removeRecord(DestinationGuid destinationGuid) throws IOException {
        byte[] keyBytes = toKeyBytes(destinationGuid);
        log.trace("DestinationDataVirtualTable removeRecord: key={}", new Object[] {destinationGuid});
        getDB().delete(keyBytes);
    }

    private static byte[] toKeyBytes(DestinationGuid destGuid) {
        Preconditions.checkNotNull(destGuid);
        ByteBuffer buf = ByteBuffer.allocate(KEY_LEN);
        // Example: guid 42 gives the bytes 0F 00 00 00 00 00 00 00 2A.
        buf.put((byte) 15);
        buf.putLong(destGuid.asPrimitive());
        return buf.array();
    }

    private static DestinationGuid fromKeyBytes(byte[] key) {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(key.length == KEY_LEN);
        // Besides the length check, this also rejects 9-byte keys whose first byte belongs to
        // another table.
        Preconditions.checkArgument(key[0] == 15);
        ByteBuffer buf = ByteBuffer.wrap(key);

        // ignore the table type
        buf.get();

        return DestinationGuid.of(buf.getLong());
    }

    private static byte[] toRecordBytes(DestinationDataRecord record) {
        Preconditions.checkNotNull(record);
        return record.toByteArray();
    }

    private static DestinationDataRecord fromRecordBytes(byte[] recordBytes) throws InvalidProtocolBufferException {
        if (recordBytes == null) {
            return null;
        }

        return DestinationDataRecord.parseFrom(recordBytes);
    }

    @Override
    protected DDIterator iterator() {
        // Always covers the whole table, because DDIterator takes no guid to narrow the range.
        return new DDIterator(getDB().iterator());
    }

    @Override
    protected byte[] firstKey() {
        return FIRST_KEY;
    }

    @Override
    protected byte[] lastKey() {
        return LAST_KEY;
    }

    @Override
    public void dump(OutputStream out) throws IOException {
        try (DDIterator it = iterator()) {
            DBDumpUtil.dump(it, new DBDumpUtil.EntryDumpFunction<DestinationGuid, DestinationDataRecord>() {
                @Override
                public String getHeader() {
                    return DBDumpUtil.CSV_JOINER.join("destinationGuid", "archiveSize");
                }

                @Override
                public String getRow(DestinationGuid key, DestinationDataRecord record) {
                    // Each row holds the guid and the record's archive size.
                    return DBDumpUtil.CSV_JOINER.join(key, record.getArchiveSize());
                }
            }, out);
        }
    }

    static class DDIterator extends RangeBoundedEntryIterator<DestinationGuid, DestinationDataRecord> {

        DDIterator(IDBIterator idbIterator) {
            super(idbIterator);
        }

        @Override
        protected DestinationGuid toKey(byte[] bytes) {
            return fromKeyBytes(bytes);
        }

        @Override
        protected DestinationDataRecord toValue(byte[] bytes) throws InvalidProtocolBufferException {
            return fromRecordBytes(bytes);
        }

        @Override
        protected byte[] getFirstKeyInRange() {
            return FIRST_KEY;
        }

        @Override
        protected byte[] getLastKeyInRange() {
            return LAST_KEY;
        }

        @Override
        protected boolean isInRange(byte[] key) {
            // Checking the first byte directly amounts to a startsWith test on the one-byte
            // prefix.
            return key.length == KEY_LEN && key[0] == 15;
        }

    }
}
