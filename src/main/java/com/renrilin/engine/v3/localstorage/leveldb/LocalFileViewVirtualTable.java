/*
 * Maps file paths to LocalFileRecord protobufs inside a shared key-value store, keeping them in
 * their own key space by starting every key with byte 10. Reads and writes go through toKeyBytes,
 * fromRecordBytes and toRecordBytes, which reject blank paths and records missing fileType,
 * lastModified or length. LocalFileViewIterator walks only prefix-10 keys between FIRST_KEY and
 * LAST_KEY, decoding each into a path and a record. clear() and dump() both drive that iterator:
 * the first deletes every entry, the second writes one CSV row per entry.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IDBIterator;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.archive.utils.LevelDbUtils;
import com.renrilin.engine.v3.filechain.IKeyValueStore;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage.BackupSessionTagRecord;
import com.renrilin.protos.client.V3LocalStorage.LocalFileRecord;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores the current "view" of local files.
 */
public class LocalFileViewVirtualTable extends VirtualDBTable {

    private static final Logger log = LoggerFactory.getLogger(LocalFileViewVirtualTable.class, "DB:: ");

    /** Maximum value for the outer boundary key length */
    private static final int OUTER_BOUNDARY_VAL = 1024;

    /**
     * Package-private, so instances come from code in this package; it hands the store this
     * class's name and the prefix byte 10 that starts every key of this table.
     */
    LocalFileViewVirtualTable(IKeyValueStore db) {
        super(db);
        db.logVirtualTableLegend(this.getClass().getName(), (byte) 10);
    }

    /**
     * Range bounds shared by the table and its iterator: FIRST_KEY asks createFilledWithPrefix for
     * prefix 10 with fill length 1 and fill byte 0, and LAST_KEY for prefix 10 with fill length
     * OUTER_BOUNDARY_VAL + 1 (1025) and fill byte -1 (0xFF).
     */
    private static final byte[] FIRST_KEY = createBoundaryKey((byte)0, 1);
    private static final byte[] LAST_KEY = createBoundaryKey((byte)-1, OUTER_BOUNDARY_VAL + 1);
    private static byte[] createBoundaryKey(byte fillValue, int fillLength) {
        return createFilledWithPrefix((byte) 10, fillLength, fillValue);
    }

    /**
     * Returns null when the store has no value for the path's key. Otherwise fromRecordBytes
     * parses and checks the bytes, so a stored record missing a required field throws
     * IllegalArgumentException and unparseable bytes throw InvalidProtocolBufferException.
     */
    public LocalFileRecord getRecord(String key) throws IOException {
        byte[] value = getDB().get(toKeyBytes(key));
        if (value == null) {
            return null;
        }
        LocalFileRecord lfRecord = fromRecordBytes(value);
        log.trace("getRecord: key={} value={}", key, lfRecord);
        return lfRecord;
    }

    /**
     * toKeyBytes rejects a blank path and toRecordBytes rejects a record without fileType,
     * lastModified or length, both with IllegalArgumentException before anything is written. An
     * existing record at the same path is replaced.
     */
    public void putRecord(String key, LocalFileRecord value) throws IOException {
        byte[] keyBytes = toKeyBytes(key);
        byte[] valueBytes = toRecordBytes(value);

        // A record that serializes to zero bytes is refused with LFVInvalidRecordException, an
        // IOException, so callers see a storage failure and the store is left unchanged.
        if (valueBytes.length == 0) {
            IOException ioException = new LFVInvalidRecordException("Unable to persist empty LFV Record");
            log.warn("Refusing to persist empty LFV record, keyBytes={}, recordBytes={}, record={}",
                     ioException, Arrays.toString(keyBytes), Arrays.toString(valueBytes), value);
            throw ioException;
        }

        log.trace("putRecord: key={} value={}", key, value);
        getDB().put(keyBytes, valueBytes);
    }

    public void removeRecord(String key) throws IOException {
        byte[] keyBytes = toKeyBytes(key);
        log.trace("removeRecord: key={}", key);
        getDB().delete(keyBytes);
    }

    @Override
    protected LocalFileViewIterator iterator() {
        return new LocalFileViewIterator(getDB().iterator());
    }

    /**
     * Deletes each entry the iterator visits, one delete per key, while the iterator stays open.
     */
    public void clear() throws IOException {
        try (LocalFileViewIterator it = iterator()) {
            it.seekToFirst();
            while (it.valid()) {
                try {
                    String key = it.key();
                    log.trace("clear: key={}", key);
                    removeRecord(key);
                } finally {
                    // next() sits in finally so the cursor advances after each removal. If key()
                    // or removeRecord throws, the exception still leaves the loop and
                    // try-with-resources closes the iterator.
                    it.next();
                }
            }
        }
    }

    protected byte[] firstKey() {
        return FIRST_KEY;
    }

    protected byte[] lastKey() {
        return LAST_KEY;
    }

    @Override
    public void dump(OutputStream out) throws IOException {
        // Each in-range entry becomes one CSV row after a header line; the header's ten column
        // names follow the same order as the values joined in getRow.
        try(LocalFileViewIterator it = iterator()) {
            DBDumpUtil.dump(it, new DBDumpUtil.EntryDumpFunction<String, LocalFileRecord>() {
                public String getHeader() {
                    return DBDumpUtil.CSV_JOINER.join("path", "fileType",
                                                      "lastModified", "length",
                                                      "fileChecksumSha256", "fileChecksumMd5", "metadataChecksumMd5",
                                                      "isDeletedEvent",
                                                      "backupSessionTagRecords(planUid;destinationUid;dataSyncUid)",
                                                      "backupSessionExcludedTagRecords(planUid;destinationUid;dataSyncUid)");
                }

                @Override
                public String getRow(String path, LocalFileRecord record) {
                    return DBDumpUtil.CSV_JOINER.join(
                        path, record.getFileType(),
                        record.getLastModified(), record.getLength(),
                        asHex(record.getFileChecksumSha256()), asHex(record.getFileChecksumMd5()), asHex(record.getMetadataChecksumMd5()),
                        record.getIsDeletedEvent(),
                        getBackupSessionTagRecords(record, false),
                        getBackupSessionTagRecords(record, true));
                }

                /**
                 * Formats tags as PlanUid;DestUid;DataSyncUid separated by | characters
                 * @param lfRecord LocalFileRecord to report on
                 * @param getExcludedTags If true get the excluded tags. If false get the included tags.
                 * @return the formatted tags
                 */
                private String getBackupSessionTagRecords(final LocalFileRecord lfRecord, boolean getExcludedTags) {
                    // Example: tags (p1,d1,s1) and (p2,d2,s2) give "p1;d1;s1|p2;d2;s2". The
                    // separator is added only once buf already holds a tag, so an empty list gives
                    // an empty string.
                    StringBuilder buf = new StringBuilder();
                    List<BackupSessionTagRecord> tags = getExcludedTags ? lfRecord.getBackupSessionExcludedTagRecordList() : lfRecord.getBackupSessionTagRecordList();

                    for(BackupSessionTagRecord bstRecord : tags) {
                        if(buf.length() > 0) {
                            buf.append("|");
                        }
                        buf.append(bstRecord.getPlanUid()).append(";").append(bstRecord.getDestinationUid()).append(";").append(bstRecord.getDataSyncUid());
                    }
                    return buf.toString();
                }

            }, out);
        }
    }

    ///
    /// Value helpers
    ///

    @VisibleForTesting
    static LocalFileRecord fromRecordBytes(byte[] valueBytes) throws InvalidProtocolBufferException {
        // A null input, meaning the key was absent, maps to null; parsed records pass through
        // ensureRecordFields, so reads enforce the same required fields as writes.
        if (valueBytes == null) {
            return null;
        }
        LocalFileRecord entry = LocalFileRecord.parseFrom(valueBytes);

        ensureRecordFields(entry);

        return entry;
    }

    @VisibleForTesting
    static byte[] toRecordBytes(LocalFileRecord entry) {
        ensureRecordFields(entry);
        return entry.toByteArray();
    }

    /**
     * Throws IllegalArgumentException when fileType, lastModified or length is unset; both
     * serialization helpers call it.
     */
    @VisibleForTesting
    static void ensureRecordFields(LocalFileRecord entry) {
        Preconditions.checkArgument(entry.hasFileType());
        Preconditions.checkArgument(entry.hasLastModified());
        Preconditions.checkArgument(entry.hasLength());
    }

    ///
    /// Key helpers
    ///

    public static byte[] toKeyBytes(String path) {
        // Example: path "a" becomes byte 10 followed by the bytes LevelDbUtils.fromString returns
        // for "a". Null, empty or whitespace-only paths are rejected.
        Preconditions.checkArgument(!StringUtils.isBlank(path));
        return addPrefix((byte) 10, LevelDbUtils.fromString(path));
    }

    public static String fromKeyBytes(byte[] keyBytes) {
        Preconditions.checkNotNull(keyBytes);
        // Inverse of toKeyBytes: drops the first byte, whatever its value, and decodes the rest. A
        // one-byte key passes an empty array to LevelDbUtils.toString.
        byte[] pathBytes = Arrays.copyOfRange(keyBytes, 1, keyBytes.length); // remove prefix
        return LevelDbUtils.toString(pathBytes);
    }

    /**
     * Store iterator limited to this table: keys decode to paths through fromKeyBytes, and values
     * decode to checked records through fromRecordBytes.
     */
    public static class LocalFileViewIterator extends RangeBoundedEntryIterator<String, LocalFileRecord> {
        private LocalFileViewIterator(IDBIterator idbIterator) {
            super(idbIterator);
        }

        void seekToKey(byte[] to) {
            // Takes raw key bytes, so callers pass an encoded key such as one from toKeyBytes, not
            // a path.
            invalidateLastKey(); // clear last key to reset validation to the current seek position
            super.seekToBytes(to);
        }

        @Override
        protected String toKey(byte[] keyBytes) {
            return fromKeyBytes(keyBytes);
        }

        @Override
        protected LocalFileRecord toValue(byte[] valueBytes) throws InvalidProtocolBufferException {
            return fromRecordBytes(valueBytes);
        }

        protected byte[] getFirstKeyInRange() {
            return FIRST_KEY;
        }

        protected byte[] getLastKeyInRange() {
            return LAST_KEY;
        }

        /**
         * Only the first byte is checked, so any key starting with 10 counts, whatever its length.
         */
        protected boolean isInRange(byte[] key) {
            return key[0] == 10;
        }
    }

    static class LFVInvalidRecordException extends IOException {
        private static final long serialVersionUID = 6164270439737253050L;

        LFVInvalidRecordException(String exceptionText) {
            super(exceptionText);
        }

    }
}
