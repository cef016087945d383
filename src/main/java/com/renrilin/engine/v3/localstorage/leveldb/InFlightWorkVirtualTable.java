/*
 * Stores one protobuf InFlightWorkRecord per backup session and file in a shared key-value store,
 * under fixed-length keys that begin with the sub-key byte 11. Public methods turn an
 * InFlightWorkHandle into its key with toKeyBytes and turn records into bytes and back with the
 * protobuf helpers. addSentBlockChecksumToRecord combines getRecord and putRecord into a
 * read-modify-write. clear and dump walk the store through InFlightWorkIterator, which decodes
 * keys with fromKeyBytes and treats only keys starting with byte 11 as in range.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IDBIterator;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.filechain.IKeyValueStore;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage.InFlightWorkRecord;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Maintains a snapshot of the in-flight work in local storage, keyed by backup session and file id. Each record holds
 * the file path and the checksums of the blocks already sent for that file.
 */
public class InFlightWorkVirtualTable extends VirtualDBTable {

    private static final Logger log = LoggerFactory.getLogger(InFlightWorkVirtualTable.class, "DB:: ");
    /**
     * Key length is 1 sub-key byte, plus 8 for the destination guid, plus 8 for the plan uid, plus
     * 16 for the file id, which makes 33. toKeyBytes, toBackupSessionRootKey and the boundary keys
     * all use this length, and fromKeyBytes reads the same layout back.
     */
    private static final int KEY_LEN = Byte.SIZE / Byte.SIZE
        + Long.SIZE / Byte.SIZE
        + Long.SIZE / Byte.SIZE
        + 16;

    /**
     * Registers this class name against sub-key byte 11, the byte that every key of this table
     * starts with.
     */
    protected InFlightWorkVirtualTable(IKeyValueStore db) {
        super(db);
        db.logVirtualTableLegend(this.getClass().getName(), (byte) 11);
    }

    /**
     * Identifies one record by session and file. equals and hashCode compare both fields and
     * accept nulls. The fields are public and mutable, so a handle changed after it is put into a
     * hash-based collection is no longer found under its old hash.
     */
    public static class InFlightWorkHandle {
        public BackupSessionId backupSessionId;
        public FileId fileId;

        public InFlightWorkHandle(BackupSessionId backupSessionId, FileId fileId) {
            this.backupSessionId = backupSessionId;
            this.fileId = fileId;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (backupSessionId == null ? 0 : backupSessionId.hashCode());
            result = prime * result + (fileId == null ? 0 : fileId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            InFlightWorkHandle other = (InFlightWorkHandle) obj;
            if (backupSessionId == null) {
                if (other.backupSessionId != null) {
                    return false;
                }
            } else if (!backupSessionId.equals(other.backupSessionId)) {
                return false;
            }
            if (fileId == null) {
                if (other.fileId != null) {
                    return false;
                }
            } else if (!fileId.equals(other.fileId)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "InFlightWorkHandle{backupSessionId=" + backupSessionId + ", fileId=" + fileId + "}";
        }
    }

    /**
     * Range limits handed out by the iterator: the prefix 11 padded to KEY_LEN with fill 0 for the
     * first key and fill -1 (0xFF bytes) for the last.
     */
    private static final byte[] FIRST_KEY = createBoundaryKey((byte) 0);
    private static final byte[] LAST_KEY = createBoundaryKey((byte) -1);

    private static byte[] createBoundaryKey(byte fillValue) {
        return createFilledWithPrefix((byte) 11, KEY_LEN, fillValue);
    }

    /**
     * Overwrites any record already under the key. toRecordBytes rejects a record without a file
     * path with IllegalArgumentException before anything is written.
     */
    public void putRecord(InFlightWorkHandle handle, InFlightWorkRecord record) throws IOException {
        byte[] keyBytes = toKeyBytes(handle);
        byte[] recordBytes = toRecordBytes(record);
        log.trace("putRecord: key={} value={}", handle, record);
        getDB().put(keyBytes, recordBytes);
    }

    public void removeRecord(InFlightWorkHandle handle) throws IOException {
        byte[] keyBytes = toKeyBytes(handle);
        log.trace("removeRecord: key={}", handle);
        getDB().delete(keyBytes);
    }

    /**
     * @return the InFlightWorkRecord for the given InFlightWorkHandle if present, null otherwise
     * @throws IOException
     */
    public InFlightWorkRecord getRecord(InFlightWorkHandle handle) throws IOException {
        byte[] keyBytes = toKeyBytes(handle);
        // fromRecordBytes maps a null lookup result to a null record, and that null is how a
        // missing key reaches the caller.
        InFlightWorkRecord record = fromRecordBytes(getDB().get(keyBytes));
        log.trace("getRecord: key={} value={}", handle, record);
        return record;
    }

    /**
     * Rewrites the whole record with one more checksum appended to sentBlockChecksums. Duplicates
     * are not checked, so adding the same checksum twice stores it twice. The record must already
     * exist, or checkNotNull throws NullPointerException.
     */
    public void addSentBlockChecksumToRecord(InFlightWorkHandle handle, MD5Value checksum) throws IOException {
        InFlightWorkRecord entry = getRecord(handle);
        Preconditions.checkNotNull(entry);

        InFlightWorkRecord updatedEntry =
            entry.toBuilder().addSentBlockChecksums(ByteString.copyFrom(checksum.array())).build();

        putRecord(handle, updatedEntry);
    }

    /**
     * Removes all work for an {@link BackupSessionId}.
     * 
     * @param backupSessionId
     * @throws IOException
     */
    public void clear(BackupSessionId backupSessionId) throws IOException {
        // Seeks to the session's root key and deletes entries until the first key of another
        // session. This relies on a session's keys lying together, which their shared 17-byte
        // prefix gives in a store sorted by key bytes.
        try (InFlightWorkIterator it = iterator()) {
            it.seekToBackupSessionId(backupSessionId);
            while (it.valid()) {
                try {
                    final InFlightWorkHandle key = it.key();
                    if (!isKeyForBackupSession(backupSessionId, key)) {
                        break;
                    }
                    log.trace("clear: key={}", key);
                    removeRecord(key);
                } finally {
                    it.next();
                }
            }
        }
    }

    /**
     * Big-endian layout as ByteBuffer writes by default. For example, destination guid 5 and plan
     * uid 7 give 0B, then 00..05, then 00..07, then the file id bytes. A file id array longer than
     * 16 bytes throws BufferOverflowException; a shorter one leaves zero bytes at the end.
     */
    private static byte[] toKeyBytes(InFlightWorkHandle handle) {
        ensureRequiredKeyFields(handle);

        ByteBuffer buf = ByteBuffer.allocate(KEY_LEN);
        buf.put((byte) 11); // sub-key for InFlightWork virtual table
        buf.putLong(handle.backupSessionId.getDestinationGuid().asPrimitive());
        buf.putLong(handle.backupSessionId.getPlanUid().asPrimitive());
        buf.put(handle.fileId.array());
        return buf.array();
    }

    /**
     * Reads destination guid, then plan uid, then exactly 16 file id bytes. BackupSessionId takes
     * the plan uid first, so the two longs are passed in the reverse of the order they were read.
     */
    private static InFlightWorkHandle fromKeyBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);

        byte[] fileId = new byte[16];

        buf.get(); // virtual table sub-key
        final long destinationGuid = buf.getLong();
        final long planUid = buf.getLong();
        buf.get(fileId);

        return new InFlightWorkHandle(new BackupSessionId(PlanUid.of(planUid), DestinationGuid.of(destinationGuid)),
            new FileId(fileId));
    }

    /**
     * Writes only the 17-byte session prefix. ByteBuffer.allocate zero-fills the buffer, so the
     * file id part is all zeros and no key of the session sorts before this one in byte-wise
     * order.
     */
    private static byte[] toBackupSessionRootKey(BackupSessionId backupSessionId) {
        ByteBuffer buf = ByteBuffer.allocate(KEY_LEN);
        buf.put((byte) 11);
        buf.putLong(backupSessionId.getDestinationGuid().asPrimitive());
        buf.putLong(backupSessionId.getPlanUid().asPrimitive());
        return buf.array();
    }

    private static boolean isKeyForBackupSession(BackupSessionId backupSessionId, InFlightWorkHandle key) {
        return key.backupSessionId.getDestinationGuid().asPrimitive() == backupSessionId.getDestinationGuid()
            .asPrimitive()
            && key.backupSessionId.getPlanUid().asPrimitive() == backupSessionId.getPlanUid().asPrimitive();
    }

    /**
     * A null handle, plan uid, destination guid or file id fails here with NullPointerException
     * before any buffer is built.
     */
    private static void ensureRequiredKeyFields(InFlightWorkHandle handle) {
        Preconditions.checkNotNull(handle);
        Preconditions.checkNotNull(handle.backupSessionId.getPlanUid());
        Preconditions.checkNotNull(handle.backupSessionId.getDestinationGuid());
        Preconditions.checkNotNull(handle.fileId);
    }

    static byte[] toRecordBytes(InFlightWorkRecord record) {
        Preconditions.checkArgument(record.hasFilePath());
        return record.toByteArray();
    }

    static InFlightWorkRecord fromRecordBytes(byte[] recordBytes) throws InvalidProtocolBufferException {
        if (recordBytes == null) {
            return null;
        }
        return InFlightWorkRecord.parseFrom(recordBytes);
    }

    @Override
    protected InFlightWorkIterator iterator() {
        return new InFlightWorkIterator(getDB().iterator());
    }

    protected byte[] firstKey() {
        return FIRST_KEY;
    }

    protected byte[] lastKey() {
        return LAST_KEY;
    }

    @Override
    public void dump(OutputStream out) throws IOException {
        try (InFlightWorkIterator it = iterator()) {
            DBDumpUtil.dump(it, new DBDumpUtil.EntryDumpFunction<InFlightWorkHandle, InFlightWorkRecord>() {

                public String getHeader() {
                    return DBDumpUtil.CSV_JOINER.join("planUid", "destinationGuid", "fileId", "filePath",
                        "sentBlockChecksums");
                }

                @Override
                public String getRow(InFlightWorkHandle handle, InFlightWorkRecord record) {
                    return DBDumpUtil.CSV_JOINER.join(handle.backupSessionId.getPlanUid(), handle.backupSessionId
                        .getDestinationGuid(), asHex(handle.fileId.array()), record.getFilePath(),
                        getSentBlockChecksums(record));
                }

                private String getSentBlockChecksums(InFlightWorkRecord record) {
                    StringBuilder buf = new StringBuilder();
                    for (ByteString checksum : record.getSentBlockChecksumsList()) {
                        if (buf.length() > 0) {
                            buf.append(";");
                        }
                        buf.append(asHex(checksum));
                    }
                    return buf.toString();
                }
            }, out);
        }
    }

    /**
     * Turns raw store entries into handles and records. isInRange and the boundary keys confine it
     * to this table's prefix within the shared store.
     */
    static class InFlightWorkIterator extends
            RangeBoundedEntryIterator<InFlightWorkHandle, InFlightWorkRecord> {

        private InFlightWorkIterator(IDBIterator idbIterator) {
            super(idbIterator);
        }

        @Override
        protected InFlightWorkHandle toKey(byte[] bytes) {
            return fromKeyBytes(bytes);
        }

        /**
         * After this seek the first valid entry is the session's first file if it has one, or
         * otherwise whatever key follows, which clear then checks with isKeyForBackupSession.
         */
        void seekToBackupSessionId(BackupSessionId backupSessionId) {
            byte[] backupSessionRootKey = toBackupSessionRootKey(backupSessionId);
            invalidateLastKey();
            super.seekToBytes(backupSessionRootKey);
        }

        @Override
        protected InFlightWorkRecord toValue(byte[] bytes) throws InvalidProtocolBufferException {
            return fromRecordBytes(bytes);
        }

        protected byte[] getFirstKeyInRange() {
            return FIRST_KEY;
        }

        protected byte[] getLastKeyInRange() {
            return LAST_KEY;
        }

        /**
         * Only the first byte is checked, so any key starting with 11 counts as in range whatever
         * its length.
         */
        protected boolean isInRange(byte[] key) {
            return key[0] == (byte) 11;
        }
    }
}
