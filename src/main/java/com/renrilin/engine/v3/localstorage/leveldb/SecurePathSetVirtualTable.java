/*
 * Persists one SecurePathSetRecord protobuf per PlanUid in a shared key-value store, using
 * nine-byte keys made of the prefix byte 18 followed by the plan id as a big-endian long. Put, get
 * and remove each encode the PlanUid with toKeyBytes and go straight to the store. Iteration and
 * dump walk entries through SecurePathSetIterator, which decodes keys with fromKeyBytes and values
 * with fromRecordBytes, and treats keys whose first byte is 18 as this table's rows. FIRST_KEY and
 * LAST_KEY give that same range as byte bounds.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IDBIterator;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.engine.v3.filechain.IKeyValueStore;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage;
import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.ProtocolStringList;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class SecurePathSetVirtualTable extends VirtualDBTable {

    private static final Logger log = LoggerFactory.getLogger(SecurePathSetVirtualTable.class, "DB:: ");

    /**
     * One byte prefix plus a Java long. 1 byte for prefix + 8 bytes, one long, for key.
     */
    private static final int KEY_LEN = (1 * Byte.BYTES) + (1 * Long.BYTES);

    /**
     * The first possible row in the table sorts all keys >= [0x12, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00]
     */
    private static final byte[] FIRST_KEY = createBoundaryKey((byte)0x00);

    /**
     * The last possible row in the table sorts all keys <= [0x12, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF]
     */
    private static final byte[] LAST_KEY = createBoundaryKey((byte)0xFF);

    /**
     * Both bounds share prefix 18 and KEY_LEN; only the fill byte differs, 0x00 for the lower
     * bound and 0xFF for the upper one.
     */
    private static byte[] createBoundaryKey(byte fillValue) {
        return createFilledWithPrefix((byte) 18, KEY_LEN, fillValue);
    }

    protected SecurePathSetVirtualTable(IKeyValueStore db) {
        super(db);
        // Registers prefix 18 under this class name with the store; the same byte is written by
        // toKeyBytes and tested by isInRange, so all three must change together.
        db.logVirtualTableLegend(getClass().getName(), (byte) 18);
    }

    /**
     * The key depends only on the PlanUid, so a second put for the same plan targets the same key;
     * a null record throws NullPointerException from toByteArray before anything is written.
     */
    public void putRecord(PlanUid planUid, V3LocalStorage.SecurePathSetRecord record) throws IOException {
        byte[] keyBytes = toKeyBytes(planUid);
        byte[] recordBytes = toRecordBytes(record);

        log.trace("putRecord: key={} value={}", planUid, record);
        getDB().put(keyBytes, recordBytes);
    }

    public void removeRecord(PlanUid planUid) throws IOException {
        byte[] keyBytes = toKeyBytes(planUid);

        log.trace("removeRecord: key={}", planUid);
        getDB().delete(keyBytes);
    }

    public V3LocalStorage.SecurePathSetRecord getRecord(PlanUid planUid) throws IOException {
        byte[] keyBytes = toKeyBytes(planUid);
        // When the store returns null for the key, fromRecordBytes returns null, so callers get
        // null for a plan with no record; bytes that fail to parse raise
        // InvalidProtocolBufferException, which is an IOException.
        V3LocalStorage.SecurePathSetRecord record = fromRecordBytes(getDB().get(keyBytes));

        log.trace("getRecord: key={} value={}", planUid, record);
        return record;
    }

    @Override
    protected SecurePathSetIterator iterator() {
        return new SecurePathSetIterator(getDB().iterator());
    }

    protected byte[] firstKey() {
        return FIRST_KEY;
    }

    protected byte[] lastKey() {
        return LAST_KEY;
    }

    @Override
    public void dump(OutputStream out) throws IOException {
        // try-with-resources closes the iterator even if writing a row throws.
        try (SecurePathSetIterator it = iterator()) {
            DBDumpUtil.dump(it, new DBDumpUtil.EntryDumpFunction<PlanUid, V3LocalStorage.SecurePathSetRecord>() {
                public String getHeader() {
                    return DBDumpUtil.CSV_JOINER.join("planUid", "paths");
                }

                @Override
                public String getRow(PlanUid planUid, V3LocalStorage.SecurePathSetRecord record) {
                    return DBDumpUtil.CSV_JOINER.join(planUid, getFileIds(record));
                }

                // Joins each selection path as pathSetPath followed by its secure paths in
                // brackets, separated by '|', with ';' between selection paths; for example path a
                // with secure paths x and y, then path b with none, gives a[x|y];b[]. A record
                // with no selection paths gives an empty string.
                private String getFileIds(V3LocalStorage.SecurePathSetRecord record) {
                    StringBuilder buf = new StringBuilder();
                    for (V3LocalStorage.SecurePathSetRecord.SelectionPath selectionPath :
                            record.getSelectionPathsList()) {

                        if (buf.length() > 0) {
                            buf.append(";");
                        }

                        buf.append(selectionPath.getPathSetPath());
                        buf.append('[');

                        ProtocolStringList securePathsList = selectionPath.getSecurePathsList();
                        for (int i = 0; i < securePathsList.size(); i++) {
                            buf.append(securePathsList.get(i));
                            if (i < securePathsList.size() - 1) {
                                buf.append('|');
                            }
                        }

                        buf.append(']');
                    }
                    return buf.toString();
                }
            }, out);
        }
    }

    /**
     * Big-endian layout, so PlanUid 5 becomes [18, 0, 0, 0, 0, 0, 0, 0, 5]; a null PlanUid fails
     * the precondition with NullPointerException before any store access.
     */
    private static byte[] toKeyBytes(PlanUid planUid) {
        Preconditions.checkNotNull(planUid);

        ByteBuffer buf = ByteBuffer.allocate(KEY_LEN);
        buf.put((byte) 18);
        buf.putLong(planUid.asPrimitive());

        return buf.array();
    }

    /**
     * Inverse of toKeyBytes: skips the prefix and reads the next eight bytes as a big-endian long;
     * a key shorter than nine bytes throws BufferUnderflowException.
     */
    private static PlanUid fromKeyBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.get(); // discard prefix
        long planUid = buf.getLong();

        return PlanUid.of(planUid);
    }

    private static byte[] toRecordBytes(V3LocalStorage.SecurePathSetRecord record) {
        return record.toByteArray();
    }

    private static V3LocalStorage.SecurePathSetRecord fromRecordBytes(byte[] recordBytes)
            throws InvalidProtocolBufferException {
        if (recordBytes == null) {
            return null;
        }
        return V3LocalStorage.SecurePathSetRecord.parseFrom(recordBytes);
    }

    /**
     * Turns the store's raw iterator into typed PlanUid and record entries; its constructor is
     * private, so it is created only through iterator() of the enclosing table.
     */
    static class SecurePathSetIterator
            extends RangeBoundedEntryIterator<PlanUid, V3LocalStorage.SecurePathSetRecord> {

        private SecurePathSetIterator(IDBIterator idbIterator) {
            super(idbIterator);
        }

        @Override
        protected PlanUid toKey(byte[] bytes) {
            return fromKeyBytes(bytes);
        }

        @Override
        protected V3LocalStorage.SecurePathSetRecord toValue(byte[] bytes) throws InvalidProtocolBufferException {
            return fromRecordBytes(bytes);
        }

        protected byte[] getFirstKeyInRange() {
            return FIRST_KEY;
        }

        protected byte[] getLastKeyInRange() {
            return LAST_KEY;
        }

        /**
         * Membership is decided by the first byte alone, matching the prefix written by
         * toKeyBytes.
         */
        protected boolean isInRange(byte[] key) {
            return key[0] == 18;
        }
    }
}
