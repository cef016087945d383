/*
 * Wraps a file chain iterator keyed by FileChainBackupSessionId and converts each protobuf
 * SharedArchive.FileChainEntry it yields into a FileChainEntry. Positioning and key calls pass
 * straight through to the backing iterator. Callers must close the wrapper to release the backing
 * iterator.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.filechain.FileChainFile;
import com.renrilin.engine.v3.localstorage.FileChainEntry;
import com.renrilin.engine.v3.localstorage.IFileChain;
import com.renrilin.io.path.FileId;
import com.renrilin.protos.archive.SharedArchive;

import java.io.IOException;

/**
 * Iteration class for file chains
 */
public class ClientFileChainIterator implements AutoCloseable {

    private final FileChainFile.FileChainIterator<FileChainBackupSessionId> iter;

    /**
     * Creates a new instance wrapping the given file chain iterator.
     * 
     * @param iter backing iterator instance
     */
    public ClientFileChainIterator(FileChainFile.FileChainIterator<FileChainBackupSessionId> iter) {
        this.iter = iter;
    }

    public boolean valid() throws IOException {
        return iter.valid();
    }

    public void seekToLast() throws IOException {
        iter.seekToLast();
    }

    public void seekToFirst() throws IOException {
        iter.seekToFirst();
    }

    public void next() {
        iter.next();
    }

    public void prev() {
        iter.prev();
    }

    public FileChainFile.FileChainEntryKey<FileChainBackupSessionId> key() throws IOException {
        return iter.key();
    }

    public FileChainEntry value() throws IOException {
        SharedArchive.FileChainEntry value = iter.value();
        return toEntry(value);
    }

    /**
     * A null value gives null. A field absent from the protobuf stays null in the result instead
     * of being built from empty bytes, so consumers must handle a missing file id or checksum.
     */
    private FileChainEntry toEntry(SharedArchive.FileChainEntry value) {
        if (value == null) {
            return null;
        }

        FileId fileId = null;
        MD5Value md5 = null;

        if (value.hasFileId()) {
            fileId = FileId.newFileId(value.getFileId().toByteArray());
        }
        if (value.hasEntryChecksum()) {
            md5 = MD5Value.newMD5Value(value.getEntryChecksum().toByteArray());
        }

        // The protobuf supplies no transaction type here, so each converted entry carries
        // PLACEHOLDER.
        return new FileChainEntry(IFileChain.TxType.PLACEHOLDER, fileId, md5);
    }


    /**
     * Releases resources associated with iterator
     */
    @Override
    public void close() throws Exception {
        iter.close();
    }
}
