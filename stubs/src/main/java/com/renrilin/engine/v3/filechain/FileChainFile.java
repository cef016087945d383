// Stand-in for the vendor's file chain library, written from its callers: per-session chains of backed-up files kept in the shared LevelDB store.
package com.renrilin.engine.v3.filechain;

import com.renrilin.archive.IDBIterator;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.protos.archive.SharedArchive;
import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * File chains in a key-value store. An entry's key is the table prefix, the chain id and a
 * sequence number (big-endian, so entries sort in append order); its value is a
 * SharedArchive.FileChainEntry whose checksum is MD5(previous entry checksum + file id).
 */
public class FileChainFile<K extends IFileChainUid> {

    private final IKeyValueStore db;
    private final byte prefix;
    private final IFileChainUidFactory<K> uidFactory;

    public FileChainFile(IKeyValueStore db, byte prefix, IFileChainUidFactory<K> uidFactory) {
        this.db = db;
        this.prefix = prefix;
        this.uidFactory = uidFactory;
        db.logVirtualTableLegend(getClass().getName(), prefix);
    }

    private byte[] chainPrefix(K uid) {
        ByteBuffer buffer = ByteBuffer.allocate(1 + uidFactory.getKeyBytesLength());
        buffer.put(prefix);
        uid.putKeyBytes(buffer);
        return buffer.array();
    }

    private byte[] entryKey(K uid, long sequence) {
        ByteBuffer buffer = ByteBuffer.allocate(1 + uidFactory.getKeyBytesLength() + Long.BYTES);
        buffer.put(prefix);
        uid.putKeyBytes(buffer);
        buffer.putLong(sequence);
        return buffer.array();
    }

    public synchronized void append(K uid, FileId fileId) throws IOException {
        long sequence = 0;
        byte[] previousChecksum = new byte[0];
        try (FileChainIterator<K> it = iterator(uid)) {
            it.seekToLast();
            if (it.valid()) {
                sequence = it.key().getSequence() + 1;
                previousChecksum = it.value().getEntryChecksum().toByteArray();
            }
        }
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        md5.update(previousChecksum);
        md5.update(fileId.array());
        SharedArchive.FileChainEntry entry = SharedArchive.FileChainEntry.newBuilder()
                .setFileId(ByteString.copyFrom(fileId.array()))
                .setEntryChecksum(ByteString.copyFrom(md5.digest()))
                .build();
        db.put(entryKey(uid, sequence), entry.toByteArray());
    }

    /**
     * The last entry of the chain, or null when it has none.
     */
    public synchronized SharedArchive.FileChainEntry getLastEntry(K uid) throws IOException {
        try (FileChainIterator<K> it = iterator(uid)) {
            it.seekToLast();
            return it.valid() ? it.value() : null;
        }
    }

    /**
     * Removes and returns the last entry, or returns null when the chain has none.
     */
    public synchronized SharedArchive.FileChainEntry removeLastEntry(K uid) throws IOException {
        try (FileChainIterator<K> it = iterator(uid)) {
            it.seekToLast();
            if (!it.valid()) {
                return null;
            }
            SharedArchive.FileChainEntry entry = it.value();
            db.delete(entryKey(uid, it.key().getSequence()));
            return entry;
        }
    }

    public synchronized void clearFileChain(K uid) throws IOException {
        try (FileChainIterator<K> it = iterator(uid)) {
            it.seekToFirst();
            while (it.valid()) {
                db.delete(entryKey(uid, it.key().getSequence()));
                it.next();
            }
        }
    }

    public boolean hasChecksum(K uid, MD5Value checksum) throws IOException {
        try (FileChainIterator<K> it = iterator(uid)) {
            it.seekToFirst();
            while (it.valid()) {
                if (Arrays.equals(it.value().getEntryChecksum().toByteArray(), checksum.array())) {
                    return true;
                }
                it.next();
            }
        }
        return false;
    }

    /**
     * An iterator over one chain's entries, in append order. The caller closes it.
     */
    public FileChainIterator<K> iterator(K uid) {
        return new FileChainIterator<>(db.iterator(), chainPrefix(uid), uidFactory);
    }

    /**
     * Writes the chain as CSV: sequence, file id and checksum, both in hex.
     */
    public void dump(K uid, OutputStream out) throws IOException {
        out.write("sequence,fileId,entryChecksum\n".getBytes(StandardCharsets.UTF_8));
        try (FileChainIterator<K> it = iterator(uid)) {
            it.seekToFirst();
            while (it.valid()) {
                SharedArchive.FileChainEntry entry = it.value();
                String line = it.key().getSequence() + "," + BaseEncoding.base16().encode(entry.getFileId().toByteArray())
                        + "," + BaseEncoding.base16().encode(entry.getEntryChecksum().toByteArray()) + "\n";
                out.write(line.getBytes(StandardCharsets.UTF_8));
                it.next();
            }
        }
    }

    /**
     * The key of a chain entry: the chain id and the entry's sequence number.
     */
    public static class FileChainEntryKey<K extends IFileChainUid> {

        private final K uid;
        private final long sequence;

        FileChainEntryKey(K uid, long sequence) {
            this.uid = uid;
            this.sequence = sequence;
        }

        public K getUid() {
            return uid;
        }

        public long getSequence() {
            return sequence;
        }
    }

    /**
     * Walks the entries of one chain; invalid once it leaves the chain's keys.
     */
    public static class FileChainIterator<K extends IFileChainUid> implements AutoCloseable {

        private final IDBIterator iterator;
        private final byte[] chainPrefix;
        private final IFileChainUidFactory<K> uidFactory;

        FileChainIterator(IDBIterator iterator, byte[] chainPrefix, IFileChainUidFactory<K> uidFactory) {
            this.iterator = iterator;
            this.chainPrefix = chainPrefix;
            this.uidFactory = uidFactory;
        }

        public boolean valid() throws IOException {
            return iterator.valid() && startsWithPrefix(iterator.key());
        }

        private boolean startsWithPrefix(byte[] key) {
            return key.length == chainPrefix.length + Long.BYTES
                    && Arrays.equals(key, 0, chainPrefix.length, chainPrefix, 0, chainPrefix.length);
        }

        public void seekToFirst() {
            iterator.seek(chainPrefix);
        }

        /**
         * Seeks past the chain's last possible key, then steps back onto its last entry.
         */
        public void seekToLast() throws IOException {
            byte[] after = Arrays.copyOf(chainPrefix, chainPrefix.length + Long.BYTES + 1);
            Arrays.fill(after, chainPrefix.length, after.length, (byte) 0xFF);
            iterator.seek(after);
            if (iterator.valid()) {
                iterator.prev();
            } else {
                iterator.seekToLast();
            }
        }

        public void next() {
            iterator.next();
        }

        public void prev() {
            iterator.prev();
        }

        public FileChainEntryKey<K> key() throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(iterator.key());
            buffer.get();
            K uid = uidFactory.readKeyBytes(buffer);
            return new FileChainEntryKey<>(uid, buffer.getLong());
        }

        public SharedArchive.FileChainEntry value() throws IOException {
            return SharedArchive.FileChainEntry.parseFrom(iterator.value());
        }

        @Override
        public void close() {
            iterator.close();
        }
    }
}
