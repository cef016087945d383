package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.filechain.FileChainBase;
import com.renrilin.engine.v3.filechain.FileChainFile;
import com.renrilin.engine.v3.localstorage.FileChainEntry;
import com.renrilin.engine.v3.localstorage.IFileChain;
import com.renrilin.io.path.FileId;
import com.renrilin.protos.archive.SharedArchive;

import java.io.IOException;

/**
 * Adapts calls keyed by BackupSessionId to the FileChainBase methods, which are keyed by
 * FileChainBackupSessionId.
 */
public class ClientFileChain extends FileChainBase<FileChainBackupSessionId> {

    protected ClientFileChain(FileChainFile<FileChainBackupSessionId> fcf) {
        super(fcf);
    }


    /**
     * Append an entry to a filechain
     * 
     * @param backupSessionId
     * @param fileId
     * @throws IOException
     */
    void append(final BackupSessionId backupSessionId, final FileId fileId) throws IOException {
        append(FileChainBackupSessionId.of(backupSessionId), fileId);
    }

    /**
     * Fetch the last FileChainEntry for the FileChain, or null if there is none
     * 
     * @param backupSessionId
     */
    FileChainEntry getLastEntry(final BackupSessionId backupSessionId) throws IOException {
        SharedArchive.FileChainEntry lastEntry = getLastEntry(FileChainBackupSessionId.of(backupSessionId));
        if (lastEntry == null) {
            return null;
        }
        // The transaction type is always PLACEHOLDER. Only the file id and the checksum come from
        // the stored entry.
        return new FileChainEntry(IFileChain.TxType.PLACEHOLDER, new FileId(lastEntry.getFileId().toByteArray()), new MD5Value(lastEntry.getEntryChecksum().toByteArray()));
    }

    /**
     * Clear the filechain of the given backup session
     * 
     * @param backupSessionId
     * @throws IOException
     */
    void clearFileChain(final BackupSessionId backupSessionId) throws IOException {
        clearFileChain(FileChainBackupSessionId.of(backupSessionId));
    }

    /**
     * Remove the last entry from the filechain
     * 
     * @return the removed entry, or null if there is none
     */
    public FileChainEntry removeLastEntry(final BackupSessionId backupSessionId) throws IOException {
        SharedArchive.FileChainEntry lastEntry = removeLastEntry(FileChainBackupSessionId.of(backupSessionId));
        if (lastEntry == null) {
            return null;
        }
        // This builds the entry the same way as getLastEntry, so the returned transaction type is
        // always PLACEHOLDER.
        return new FileChainEntry(IFileChain.TxType.PLACEHOLDER, new FileId(lastEntry.getFileId().toByteArray()), new MD5Value(lastEntry.getEntryChecksum().toByteArray()));
    }

    /**
     * Check whether the checksum exists within the FileChain
     * 
     * @param blockChecksum
     * @throws IOException
     */
    public boolean hasChecksum(final BackupSessionId backupSessionId, MD5Value blockChecksum) throws IOException {
        return hasChecksum(FileChainBackupSessionId.of(backupSessionId), blockChecksum);
    }

    /**
     * Check to see if this file chain exists
     * 
     * @throws IOException
     */
    public boolean fileChainExists(BackupSessionId backupSessionId) throws IOException {
        // A chain counts as existing only while it has at least one entry, so a chain with no
        // entries left reports false.
        return getLastEntry(backupSessionId) != null;
    }


    /**
     * The wrapper owns the underlying FileChainFile iterator. Close it to release that iterator.
     */
    public ClientFileChainIterator fileChainIterator(BackupSessionId backupSessionId) {
        return new ClientFileChainIterator(iterator(FileChainBackupSessionId.of(backupSessionId)));
    }

}
