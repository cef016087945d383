/*
 * Holds single-instance engine state records in the shared key-value store under five-byte keys:
 * prefix byte 14 followed by a big-endian int identifier, with one identifier per record kind.
 * Each getter builds the fixed key with toKeyBytes, reads the raw bytes and parses them with the
 * matching protobuf parser, returning null when the store returns null. Each setter rejects a null
 * record, serializes it and writes it under that same key. Row iteration is unsupported, so dump
 * reads the active scan and LFV records directly and writes one CSV header line and one data row.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.AbstractLevelDBFile;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.engine.v3.fileactivity.scan.ActiveScanState;
import com.renrilin.engine.v3.fileactivity.scan.EngineLFVTraversalData;
import com.renrilin.engine.v3.fileactivity.scan.PersistedScanStats;
import com.renrilin.engine.v3.filechain.IKeyValueStore;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage;
import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Virtual table that stores local engine state that doesn't need to be attached to a file or plan.
 *
 * <p>
 * Each record is stored under a fixed identifier, so only one version of each record is kept at a time.
  */
public class V3EngineStateVirtualTable extends VirtualDBTable {

    private static final Logger log = LoggerFactory.getLogger(V3EngineStateVirtualTable.class, "DB:: ");

    // uniquely identifies the maintenance record
    private static final int LOCAL_MAINTENANCE_IDENTIFIER = 1;

    // uniquely identifies the excludes record
    private static final int EXCLUDES_IDENTIFIER = 2;

    // uniquely identifies the active scan record
    private static final int ACTIVE_PLAN_SCAN_IDENTIFIER = 3;

    // uniquely identifies the LFV traversal record
    private static final int LFV_TRAVERSAL_IDENTIFIER = 4;


    /**
     * One byte prefix plus 4 bytes, an integer. 1 byte for prefix, one int for id.
     * Since the prefix is so specific the id only needs to be unique within the scope of the prefix
     */
    private static final int BOUNDARY_KEY_LEN = (1 * Byte.BYTES) + (1 * Integer.BYTES);

    /**
     * The first possible row in the table
     */
    private static final byte[] FIRST_KEY = createBoundaryKey((byte)0x00, 1);

    /**
     * The last possible row in the table.
     * Since this is used as a range bound for iteration we need to include all data with this prefix so
     * we need to get the max value
     */
    private static final byte[] LAST_KEY = createBoundaryKey((byte)0xFF, BOUNDARY_KEY_LEN);

    /**
     * Both bounds start with prefix 14, but FIRST_KEY passes a fill length of 1 with fill 0x00,
     * while LAST_KEY passes the full five-byte BOUNDARY_KEY_LEN with fill 0xFF, matching the key
     * width that toKeyBytes writes.
     */
    private static byte[] createBoundaryKey(byte fillValue, int fillLength) {
        return createFilledWithPrefix((byte) 14, fillLength, fillValue);
    }

    protected V3EngineStateVirtualTable(IKeyValueStore db) {
        super(db);
        // Records prefix 14 for this class with the store; the same literal appears in
        // createBoundaryKey and toKeyBytes and must stay in step.
        db.logVirtualTableLegend(getClass().getName(), (byte) 14);
    }

    /**
     * Returns null when the store returns null for identifier 1, since fromMaintenanceRecordBytes
     * maps null bytes to null.
     */
    public V3LocalStorage.EngineStateMaintenanceRecord getMaintenanceRecord() throws IOException {
        byte[] keyBytes = toKeyBytes(LOCAL_MAINTENANCE_IDENTIFIER);
        byte[] recordBytes = getDB().get(keyBytes);
        V3LocalStorage.EngineStateMaintenanceRecord record = fromMaintenanceRecordBytes(recordBytes);
        log.trace("getMaintenanceRecord: value={}", record);
        return record;
    }

    /**
     * Writes under identifier 1; a null record fails Preconditions.checkNotNull before the store
     * is touched.
     */
    public void putMaintenanceRecord(V3LocalStorage.EngineStateMaintenanceRecord record) throws IOException {
        byte[] keyBytes = toKeyBytes(LOCAL_MAINTENANCE_IDENTIFIER);
        byte[] recordBytes = toMaintenanceRecordBytes(record);

        log.trace("putMaintenanceRecord: value={}", record);
        getDB().put(keyBytes, recordBytes);
    }

    /**
     * Package-private, unlike the maintenance accessors; reads identifier 2 and yields null when
     * the store returns no bytes.
     */
    V3LocalStorage.EngineStateExcludesRecord getExcludesRecord() throws IOException {
        byte[] keyBytes = toKeyBytes(EXCLUDES_IDENTIFIER);
        byte[] recordBytes = getDB().get(keyBytes);
        V3LocalStorage.EngineStateExcludesRecord record = fromEngineStateExcludesRecordBytes(recordBytes);
        log.trace("getExcludesRecord: value={}", record);

        return record;
    }

    /**
     * A null record fails Objects.requireNonNull in toExcludesHashRecordBytes, so nothing is
     * written.
     */
    void putExcludesRecord(V3LocalStorage.EngineStateExcludesRecord record) throws IOException {
        byte[] keyBytes = toKeyBytes(EXCLUDES_IDENTIFIER);
        byte[] recordBytes = toExcludesHashRecordBytes(record);

        log.trace("putExcludesRecord: value={}", record);
        getDB().put(keyBytes, recordBytes);
    }

    /**
     * Unlike the maintenance and excludes getters this logs nothing; dump also calls it, so an
     * unparseable stored record makes dump throw InvalidProtocolBufferException.
     */
    public V3LocalStorage.EngineStateActiveScanRecord getActiveScanRecord() throws IOException {
        byte[] keyBytes = toKeyBytes(ACTIVE_PLAN_SCAN_IDENTIFIER);
        byte[] recordBytes = getDB().get(keyBytes);

        return fromActiveScanPathRecordBytes(recordBytes);
    }

    /**
     * Stored under identifier 3; dump reads this record back for its first six CSV columns.
     */
    public void putActiveScanRecord(V3LocalStorage.EngineStateActiveScanRecord record) throws IOException {
        byte[] keyBytes = toKeyBytes(ACTIVE_PLAN_SCAN_IDENTIFIER);
        byte[] recordBytes = toActivePathRecordBytes(record);

        getDB().put(keyBytes, recordBytes);
    }

    /**
     * Get the LFV traversal information for the backup.
     */
    public V3LocalStorage.EngineStateLFVTraversalRecord getLFVTraversalRecord() throws IOException {
        // Identifier 4; null bytes from the store come back as a null record, which dump prints as
        // null columns.
        byte[] keyBytes = toKeyBytes(LFV_TRAVERSAL_IDENTIFIER);
        byte[] recordBytes = getDB().get(keyBytes);

        return fromLFVTraversalRecordBytes(recordBytes);
    }

    /**
     * Put LFV traversal information for the backup.
     */
    public void putLFVTraversalRecord(V3LocalStorage.EngineStateLFVTraversalRecord record) throws IOException {
        byte[] keyBytes = toKeyBytes(LFV_TRAVERSAL_IDENTIFIER);
        byte[] recordBytes = toLFVTraversalRecordBytes(record);

        getDB().put(keyBytes, recordBytes);
    }

    /**
     * Byte 14 followed by the int in big-endian order, so LFV_TRAVERSAL_IDENTIFIER 4 becomes [14,
     * 0, 0, 0, 4]; dataTypeId is not range-checked.
     */
    private static byte[] toKeyBytes(int dataTypeId) {

        ByteBuffer buf = ByteBuffer.allocate(BOUNDARY_KEY_LEN);
        buf.put((byte) 14);
        buf.putInt(dataTypeId);

        return buf.array();
    }

    /**
     * Maintenance uses Guava Preconditions while the other three serializers use
     * Objects.requireNonNull; both throw NullPointerException on null.
     */
    private static byte[] toMaintenanceRecordBytes(V3LocalStorage.EngineStateMaintenanceRecord record) {
        Preconditions.checkNotNull(record);
        return record.toByteArray();
    }

    private static byte[] toExcludesHashRecordBytes(V3LocalStorage.EngineStateExcludesRecord record) {
        Objects.requireNonNull(record);
        return record.toByteArray();
    }

    private static byte[] toActivePathRecordBytes(V3LocalStorage.EngineStateActiveScanRecord record) {
        Objects.requireNonNull(record);
        return record.toByteArray();
    }

    private static byte[] toLFVTraversalRecordBytes(V3LocalStorage.EngineStateLFVTraversalRecord record) {
        Objects.requireNonNull(record);
        return record.toByteArray();
    }

    /**
     * All four parsers follow one pattern: null input returns null, while present bytes that are
     * not a valid message throw InvalidProtocolBufferException, which callers see as an
     * IOException.
     */
    private static V3LocalStorage.EngineStateMaintenanceRecord fromMaintenanceRecordBytes(byte[] recordBytes)
            throws InvalidProtocolBufferException {
        if (recordBytes == null) {
            return null;
        }
        return V3LocalStorage.EngineStateMaintenanceRecord.parseFrom(recordBytes);
    }

    private static V3LocalStorage.EngineStateExcludesRecord fromEngineStateExcludesRecordBytes(byte[] recordBytes)
            throws InvalidProtocolBufferException {
        if (recordBytes == null) {
            return null;
        }
        return V3LocalStorage.EngineStateExcludesRecord.parseFrom(recordBytes);
    }

    private static V3LocalStorage.EngineStateActiveScanRecord fromActiveScanPathRecordBytes(byte[] recordBytes)
            throws InvalidProtocolBufferException {
        if (recordBytes == null) {
            return null;
        }
        return V3LocalStorage.EngineStateActiveScanRecord.parseFrom(recordBytes);
    }

    private static V3LocalStorage.EngineStateLFVTraversalRecord fromLFVTraversalRecordBytes(byte[] recordBytes)
            throws InvalidProtocolBufferException {
        if (recordBytes == null) {
            return null;
        }
        return V3LocalStorage.EngineStateLFVTraversalRecord.parseFrom(recordBytes);
    }

    @Override
    protected AbstractLevelDBFile.EntryIterator<?, ?> iterator() {
        // Every call throws UnsupportedOperationException; dump avoids it by fetching the records
        // by key.
        throw new UnsupportedOperationException();
    }

    protected byte[] firstKey() {
        return FIRST_KEY;
    }

    protected byte[] lastKey() {
        return LAST_KEY;
    }


    @Override
    public void dump(OutputStream out) throws IOException {
        // The header has eight columns: three active scan fields, three scan statistics and two
        // LFV fields; each branch below must append exactly its share of values to keep the row
        // aligned with the header.
        StringBuilder buf = new StringBuilder("ActiveScan.scanPhase,ActiveScan.planUid,ActiveScan.pathSelectionHash")
                .append(",PersistedScanStats.numFilesScanned,PersistedScanStats.numDirsWalked,PersistedScanStats.numBytesScanned")
                .append(",LFV.lastSucceededTimestamp,LFV.lastSucceededPathSelectionHash")
                .append("\n");

        V3LocalStorage.EngineStateActiveScanRecord activeScanRecord = getActiveScanRecord();
        if (activeScanRecord != null) {

            // A missing plan id or path selection hash becomes null through orElse, which
            // StringBuilder writes as the text null.
            ActiveScanState activeScan = LocalStorageAdapter.toActiveScanState(activeScanRecord);
            buf.append(activeScan.getScanPhase().name()).append(",")
                    .append(activeScan.getPlanUid().orElse(null)).append(",")
                    .append(activeScan.getPathSelectionHash().orElse(null));

            // The statistics come from the PersistedScanStats message nested in the same active
            // scan record.
            PersistedScanStats persistedScanStats =
                    LocalStorageAdapter.toPersistedScanStats(activeScanRecord.getPersistedScanStats());

            buf.append(",").append(persistedScanStats.getNumFilesScanned()).append(",")
                    .append(persistedScanStats.getNumDirsWalked()).append(",")
                    .append(persistedScanStats.getNumBytesScanned());
        } else {

            // With no active scan record, the three scan columns print as the text null and the
            // three counters as 0, so the row still has six columns at this point.
            buf.append((String)null).append(",")
                    .append((String)null).append(",")
                    .append((String)null).append(",")
                    .append("0").append(",") // persistedScanStats.numFilesScanned
                    .append("0").append(",") // persistedScanStats.numDirsWalked
                    .append("0");            // persistedScanStats.numBytesScanned

        }

        V3LocalStorage.EngineStateLFVTraversalRecord lfvTraversalRecord = getLFVTraversalRecord();
        if (lfvTraversalRecord != null) {

            EngineLFVTraversalData lfvTraversalData = LocalStorageAdapter.toLFVTraversalData(lfvTraversalRecord);
            // The leading comma attaches these two columns to the six written above; a missing
            // timestamp or hash prints as null.
            buf.append(",").append(lfvTraversalData.getLastSuccessTimestamp().orElse(null)).append(",")
                    .append(lfvTraversalData.getLastSuccessPathSelectionHash().orElse(null));
        } else {
            buf.append(",")
                    .append((String)null).append(",") // last succeeded timestamp
                    .append((String)null);            // last succeeded path selection hash
        }

        // String.getBytes() encodes with the platform default charset; the data row has no
        // trailing newline, and the stream is neither flushed nor closed here.
        out.write(buf.toString().getBytes());
    }

}
