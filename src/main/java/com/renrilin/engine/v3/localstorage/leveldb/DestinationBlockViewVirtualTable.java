/*
 * Stores one key per destination and block checksum pair in a shared key-value store, under a
 * one-byte table prefix given at construction, with a serialized DestinationBlockViewEntry as each
 * value. Keys are 25 bytes: the prefix, then the destination guid as a big-endian long, then the
 * 16 checksum bytes, so in a byte-ordered store all blocks of one destination sit next to each
 * other. DBVIterator walks either every key under the table prefix or only one destination's
 * 9-byte prefix, and it decodes raw bytes back into DestinationBlockViewKey and entry objects.
 * containsBlock and deleteAllBlocksForDestination both depend on that per-destination scoping.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IDBIterator;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.filechain.IKeyValueStore;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.archive.SharedArchive;
import com.renrilin.protos.archive.SharedArchive.DestinationBlockViewEntry;
import com.renrilin.utils.ByteArray;
import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class DestinationBlockViewVirtualTable extends VirtualDBTable {

    private static final Logger log = LoggerFactory.getLogger(DestinationBlockViewVirtualTable.class, "DB:: ");
    /**
     * Has no fields set, so under protobuf encoding it serializes to an empty byte array.
     */
    public static final DestinationBlockViewEntry EMPTY_RECORD = DestinationBlockViewEntry.newBuilder().build();
    /**
     * 1 prefix byte + 8 bytes of destination guid + 16 bytes of MD5 checksum = 25 bytes;
     * toKeyBytes, fromKeyBytes and isInRange all depend on this exact length.
     */
    private static final int KEY_LENGTH = 8 + 1 + 16;

    private final byte keyPrefix;
    private final byte[] firstKey;
    private final byte[] lastKey;

    public DestinationBlockViewVirtualTable(IKeyValueStore db, byte keyPrefix) {
        super(db);
        this.keyPrefix = keyPrefix;
        // The two table boundaries differ only in fill byte, 0x00 for the first and 0xFF for the
        // last, and both are built at the full 25-byte key length.
        this.firstKey = createBoundaryKey(this.keyPrefix, (byte) 0);
        this.lastKey = createBoundaryKey(this.keyPrefix, (byte) 0xFF);
        db.logVirtualTableLegend(this.getClass().getName(), keyPrefix);
    }

    private static byte[] createBoundaryKey(byte keyPrefix, byte fillValue) {
        return createFilledWithPrefix(keyPrefix, KEY_LENGTH, fillValue);
    }

    /**
     * Because the key bytes depend only on the prefix, guid and checksum, writing the same pair
     * again replaces the stored entry.
     */
    public void putRecord(DestinationBlockViewKey key, DestinationBlockViewEntry record) throws IOException {
        byte[] keyBytes = toKeyBytes(key);
        byte[] recordBytes = toRecordBytes(record);
        log.trace("putRecord: key={} value={}", new Object[] {key, record});
        getDB().put(keyBytes, recordBytes);
    }

    public boolean containsBlock(DestinationBlockViewKey key) throws IOException {
        // Scoping the iterator to this destination's 9-byte prefix means isInRange rejects keys
        // that belong to any other destination or table.
        try (DBVIterator iter = iterator(key.getDestinationGuid())) {
            iter.seekToBytes(toKeyBytes(key));

            // A valid position alone does not prove presence: the decoded key must also equal the
            // requested one, with checksums compared by hex string and guids compared with equals.
            boolean containsBlock = iter.valid() && iter.key().equals(key);
            log.trace("containsBlock: key={} containsBlock={}", new Object[] {key, containsBlock});
            return containsBlock;
        }

    }

    public void deleteAllBlocksForDestination(DestinationGuid destinationGuid) throws IOException {
        try (DBVIterator iter = iterator(destinationGuid)) {
            // Starts at this destination's first boundary key; the guid check in the loop
            // condition stops the walk as soon as a key for another destination appears.
            iter.seekToFirst();
            while (iter.valid() && iter.key().getDestinationGuid().equals(destinationGuid)) {
                DestinationBlockViewKey key = iter.key();
                log.trace("deleteAllBlocksForDestination: destinationGuid={}, key={}", new Object[] {destinationGuid,
                        key});
                // Re-encoding the decoded key restores the prefix that fromKeyBytes dropped, which
                // gives back the same 25 bytes, because the iterator only yields keys that start
                // with this table's prefix.
                getDB().delete(toKeyBytes(iter.key()));
                iter.next();
            }
        }

    }

    /**
     * Deletes each listed checksum for the destination directly by key, with no presence check
     * first; an empty iterable deletes nothing.
     */
    public void deleteBlocks(DestinationGuid destinationGuid, Iterable<MD5Value> blockChecksums) throws IOException {
        for (MD5Value blockChecksum : blockChecksums) {
            DestinationBlockViewKey key = new DestinationBlockViewKey(destinationGuid, blockChecksum);
            log.trace("deleteAllBlocksForDestination: destinationGuid={}, key={}", new Object[] {destinationGuid, key});
            getDB().delete(toKeyBytes(key));
        }
    }

    private byte[] toKeyBytes(DestinationBlockViewKey key) {
        Preconditions.checkNotNull(key);
        // Example: prefix 0x05, guid 1 and checksum c give 05, then seven 00 bytes, then 01, then
        // the 16 bytes of c. A checksum array longer than 16 bytes overflows the 25-byte buffer
        // and raises BufferOverflowException.
        ByteBuffer buf = ByteBuffer.allocate(KEY_LENGTH);
        buf.put(keyPrefix);
        buf.putLong(key.getDestinationGuid().asPrimitive());
        buf.put(key.getBlockChecksum().array());
        return buf.array();
    }

    private static DestinationBlockViewKey fromKeyBytes(byte[] keyBytes) {
        Preconditions.checkNotNull(keyBytes);
        Preconditions.checkArgument(keyBytes.length == KEY_LENGTH);
        ByteBuffer buf = ByteBuffer.wrap(keyBytes);
        buf.get(); // ignore key prefix byte
        // Reads the guid back in big-endian order, which matches the putLong in toKeyBytes.
        long destinationGuid = buf.getLong();
        byte[] checksumBytes = new byte[16];
        buf.get(checksumBytes);

        return new DestinationBlockViewKey(DestinationGuid.of(destinationGuid), MD5Value.newMD5Value(checksumBytes));
    }

    private static byte[] toRecordBytes(DestinationBlockViewEntry entry) {
        return entry.toByteArray();
    }

    private static DestinationBlockViewEntry fromRecordBytes(byte[] recordBytes) throws InvalidProtocolBufferException {
        return DestinationBlockViewEntry.parseFrom(recordBytes);
    }

    @Override
    protected DBVIterator iterator() {
        // A null guid makes DBVIterator cover every key under the table prefix instead of a single
        // destination.
        return iterator(null);
    }

    protected DBVIterator iterator(DestinationGuid destinationGuid) {
        // Each call wraps a new store iterator; the methods here close it with try-with-resources.
        return new DBVIterator(getDB().iterator(), keyPrefix, destinationGuid);
    }

    @Override
    protected byte[] firstKey() {
        return firstKey;
    }

    @Override
    protected byte[] lastKey() {
        return lastKey;
    }

    @Override
    public void dump(OutputStream out) throws IOException {
        try (DBVIterator it = iterator()) {
            // Writes one CSV row per key with the guid and the checksum as hex; the entry value is
            // not part of the output.
            DBDumpUtil.dump(it, new DBDumpUtil.EntryDumpFunction<DestinationBlockViewVirtualTable.DestinationBlockViewKey, SharedArchive.DestinationBlockViewEntry>() {
                @Override
                public String getHeader() {
                    return DBDumpUtil.CSV_JOINER.join("destinationGuid", "blockChecksum");
                }

                @Override
                public String getRow(DestinationBlockViewKey key, DestinationBlockViewEntry record) {
                    return DBDumpUtil.CSV_JOINER.join(key.getDestinationGuid(), asHex(key.getBlockChecksum().array()));
                }
            }, out);
        }
    }

    /**
     * Decoded form of a 25-byte key; it does not keep the table prefix, which toKeyBytes adds back
     * from the owning table.
     */
    static final class DestinationBlockViewKey {

        private final DestinationGuid destinationGuid;
        private final MD5Value blockChecksum;

        public DestinationBlockViewKey(DestinationGuid destinationGuid, MD5Value blockChecksum) {
            this.destinationGuid = destinationGuid;
            this.blockChecksum = blockChecksum;
        }

        public DestinationGuid getDestinationGuid() {
            return destinationGuid;
        }

        public MD5Value getBlockChecksum() {
            return blockChecksum;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((blockChecksum == null) ? 0 : blockChecksum.hashCode());
            result = prime * result + ((destinationGuid == null) ? 0 : destinationGuid.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DestinationBlockViewKey other = (DestinationBlockViewKey) obj;
            if (blockChecksum == null) {
                if (other.blockChecksum != null)
                    return false;
            } else if (!blockChecksum.asHex().equals(other.blockChecksum.asHex()))
                return false;
            if (destinationGuid == null) {
                if (other.destinationGuid != null)
                    return false;
            } else if (!destinationGuid.equals(other.destinationGuid))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " [destinationGuid=" + getDestinationGuid() + ", blockChecksum="
                    + getBlockChecksum().asHex() + "]";
        }

    }

    static class DBVIterator extends RangeBoundedEntryIterator<DestinationBlockViewKey, DestinationBlockViewEntry> {

        private final byte[] firstKey;
        private final byte[] lastKey;
        private final byte[] fullPrefix;

        DBVIterator(IDBIterator it, byte keyPrefix, DestinationGuid destinationGuid) {
            super(it);
            // With a guid the prefix is 1 + 8 = 9 bytes and covers one destination; without one it
            // is only the table byte and covers the whole table.
            ByteBuffer buf = (destinationGuid != null) ? ByteBuffer.allocate(9) : ByteBuffer.allocate(1);
            buf.put(keyPrefix);
            if (destinationGuid != null) {
                buf.putLong(destinationGuid.asPrimitive());
            }
            this.fullPrefix = buf.array();
            // The range ends are built from the same prefix at the full 25-byte key length, with
            // fill bytes 0x00 and 0xFF.
            this.firstKey = createFilledWithPrefix(fullPrefix, (byte) 0, KEY_LENGTH);
            this.lastKey = createFilledWithPrefix(fullPrefix, (byte) 0xFF, KEY_LENGTH);
        }

        @Override
        protected DestinationBlockViewKey toKey(byte[] bytes) {
            return fromKeyBytes(bytes);
        }

        @Override
        protected DestinationBlockViewEntry toValue(byte[] bytes) throws InvalidProtocolBufferException {
            return fromRecordBytes(bytes);
        }

        @Override
        protected byte[] getFirstKeyInRange() {
            return firstKey;
        }

        @Override
        protected byte[] getLastKeyInRange() {
            return lastKey;
        }

        @Override
        protected boolean isInRange(byte[] key) {
            // Any key of another length or with another prefix is outside the range, even if it
            // sorts between the two boundary keys.
            return ((key.length == KEY_LENGTH) && ByteArray.startsWith(key, fullPrefix));
        }

    }
}
