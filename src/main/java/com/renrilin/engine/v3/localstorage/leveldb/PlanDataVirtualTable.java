/*
 * Keeps one PlanDataRecord per PlanUid in a shared key-value store, under fixed 9-byte keys made
 * of prefix byte 13 and the plan's 64-bit id. getRecord, putRecord and removeRecord encode the key
 * with toKeyBytes and convert values with the protobuf helpers. PDIterator limits a store iterator
 * to keys of exactly that length and prefix and decodes them back into PlanUid and record. dump()
 * feeds that iterator to DBDumpUtil to print each plan's scan statistics as CSV.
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
import com.renrilin.protos.client.V3LocalStorage.PlanDataRecord;
import com.renrilin.protos.client.V3LocalStorage.ScanStatsRecord;
import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class PlanDataVirtualTable extends VirtualDBTable {

    private static final Logger log = LoggerFactory.getLogger(PlanDataVirtualTable.class, "DB:: ");

    /**
     * Fixed key size: toKeyBytes fills exactly this many bytes, and isInRange rejects keys of any
     * other length.
     */
    private static final int KEY_LEN = 9; // prefix (1) + PlanUid (8)
    /**
     * Iterator bounds: prefix 13 with fill length 1 and fill byte 0, and prefix 13 with fill
     * length KEY_LEN and fill byte -1 (0xFF).
     */
    private static final byte[] FIRST_KEY = createBoundaryKey((byte)0, 1);
    private static final byte[] LAST_KEY = createBoundaryKey((byte)-1, KEY_LEN);

    protected PlanDataVirtualTable(IKeyValueStore db) {
        super(db);
        db.logVirtualTableLegend(this.getClass().getName(), (byte) 13);
    }

    private static byte[] createBoundaryKey(byte fillValue, int fillLength) {
        return createFilledWithPrefix((byte) 13, fillLength, fillValue);
    }

    /**
     * A missing key gives null from the store, and fromRecordBytes passes that through as a null
     * result.
     */
    public PlanDataRecord getRecord(PlanUid planUid) throws IOException {
        byte[] keyBytes = toKeyBytes(planUid);
        PlanDataRecord record = fromRecordBytes(getDB().get(keyBytes));
        log.trace("getRecord: key={} value={}", planUid, record);
        return record;
    }

    /**
     * A null planUid or record fails with NullPointerException from Preconditions before the
     * write; an existing record for the plan is overwritten.
     */
    public void putRecord(PlanUid planUid, PlanDataRecord record) throws IOException{
        byte[] keyBytes = toKeyBytes(planUid);
        byte[] recordBytes = toRecordBytes(record);
        log.trace("putRecord: key={} value={}", planUid, record);
        getDB().put(keyBytes, recordBytes);
    }

    public void removeRecord(PlanUid planUid) throws IOException {
        byte[] keyBytes = toKeyBytes(planUid);
        log.trace("removeRecord: key={} value={}", planUid);
        getDB().delete(keyBytes);
    }

    ///
    /// Key helpers
    ///

    private static byte[] toKeyBytes(PlanUid planUid) {
        // Example: PlanUid 5 encodes as 13, 0, 0, 0, 0, 0, 0, 0, 5, since ByteBuffer writes the
        // long big-endian after the prefix byte.
        Preconditions.checkNotNull(planUid);
        ByteBuffer buf = ByteBuffer.allocate(KEY_LEN);
        buf.put((byte) 13);
        buf.putLong(planUid.asPrimitive());
        return buf.array();
    }

    private static PlanUid fromKeyBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        // Skips the prefix byte, then reads the next eight bytes as a big-endian long, mirroring
        // toKeyBytes.
        buf.get();
        return PlanUid.of(buf.getLong());
    }

    ///
    /// Value helpers
    ///

    private static byte[] toRecordBytes(PlanDataRecord record) {
        Preconditions.checkNotNull(record);
        return record.toByteArray();
    }

    private static PlanDataRecord fromRecordBytes(byte[] recordBytes) throws InvalidProtocolBufferException {
        if (recordBytes == null) {
            return null;
        }
        return PlanDataRecord.parseFrom(recordBytes);
    }

    @Override
    protected PDIterator iterator() {
        return new PDIterator(getDB().iterator());
    }

    protected byte[] firstKey() {
        return FIRST_KEY;
    }

    protected byte[] lastKey() {
        return LAST_KEY;
    }

    @Override
    public void dump(OutputStream out) throws IOException {
        try(PDIterator it = iterator()) {
            DBDumpUtil.dump(it, new DBDumpUtil.EntryDumpFunction<PlanUid, PlanDataRecord>() {
                public String getHeader() {
                    return DBDumpUtil.CSV_JOINER.join("planUid", "selectedFiles", "selectedBytes",
                                                      "lastScanSucceededTimestamp", "lastScanStartedTimestamp");
                }

                @Override
                public String getRow(PlanUid key, PlanDataRecord value) {
                    // getScanStats returns the protobuf default instance when the field is unset,
                    // so such plans still print a row with default values.
                    ScanStatsRecord scanStatsRecord = value.getScanStats();
                    return DBDumpUtil.CSV_JOINER.join(
                            key,
                            scanStatsRecord.getSelectedFiles(),
                            scanStatsRecord.getSelectedBytes(),
                            scanStatsRecord.getLastScanSucceededTs(),
                            scanStatsRecord.getLastScanStartedTs());
                }
            }, out);
        }
    }

    static class PDIterator extends RangeBoundedEntryIterator<PlanUid, PlanDataRecord> {

        PDIterator(IDBIterator idbIterator) {
            super(idbIterator);
        }

        @Override
        protected PlanUid toKey(byte[] keyBytes) {
            return fromKeyBytes(keyBytes);
        }

        @Override
        protected PlanDataRecord toValue(byte[] valueBytes) throws InvalidProtocolBufferException {
            return fromRecordBytes(valueBytes);
        }

        protected byte[] getFirstKeyInRange() {
            return FIRST_KEY;
        }

        protected byte[] getLastKeyInRange() {
            return LAST_KEY;
        }

        /**
         * Checks both length and prefix, so a prefix-13 key of any other size falls outside this
         * table.
         */
        protected boolean isInRange(byte[] key) {
            return key.length == KEY_LEN && key[0] == 13;
        }
    }
}
