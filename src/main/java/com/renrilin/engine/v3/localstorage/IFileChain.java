/*
 * Per-session chain of FileChainEntry values: update records a transaction type and FileId, the
 * last entry can be read or removed, checksums can be looked up, and the chain can be iterated or
 * cleared.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.localstorage.leveldb.ClientFileChainIterator;
import com.renrilin.io.path.FileId;

public interface IFileChain {

    boolean update(BackupSessionId backupSessionId, TxType txType, FileId fileId);

    LocalStorageResult<FileChainEntry> getLastEntry(BackupSessionId backupSessionId);

    LocalStorageResult<FileChainEntry> removeLastEntry(BackupSessionId backupSessionId);

    LocalStorageResult<Boolean> hasChecksum(BackupSessionId backupSessionId, MD5Value checksumValue);

    LocalStorageResult<Boolean> fileChainExists(BackupSessionId backupSessionId);

    ClientFileChainIterator fileChainIterator(BackupSessionId backupSessionId);

    boolean clearFileChain(BackupSessionId backupSessionId);

    /**
     * Carried by each FileChainEntry and passed to update.
     */
    enum TxType {
        PLACEHOLDER
    }
}
