/*
 * Adapts ClientFileChain, built over the given FileChainFile, to IFileChain. Each call catches any
 * Exception, logs it and reports failure as false, null or FILE_CHAIN_IO_ERROR, so nothing thrown
 * reaches the caller.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.filechain.FileChainFile;
import com.renrilin.engine.v3.localstorage.FileChainEntry;
import com.renrilin.engine.v3.localstorage.IFileChain;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;

public class LevelDbFileChain implements IFileChain {

    private final static Logger log = LoggerFactory.getLogger(LevelDbFileChain.class, "V3E::");
    private final ClientFileChain clientFileChain;

    public LevelDbFileChain(FileChainFile<FileChainBackupSessionId> fcf) {
        clientFileChain = new ClientFileChain(fcf);
    }

    /**
     * Only PLACEHOLDER is accepted; any other txType fails checkArgument inside the try, so it is
     * caught and returns false instead of throwing.
     */
    @Override
    public boolean update(BackupSessionId backupSessionId, IFileChain.TxType txType, FileId fileId) {
        try {
            Preconditions.checkArgument(txType == IFileChain.TxType.PLACEHOLDER);
            clientFileChain.append(backupSessionId, fileId);
            return true;
        } catch (Exception e) {
            log.warn(e);
            return false;
        }
    }

    /**
     * Any failure reading the chain becomes FILE_CHAIN_IO_ERROR; the entry itself is wrapped as
     * returned.
     */
    @Override
    public LocalStorageResult<FileChainEntry> getLastEntry(BackupSessionId backupSessionId) {
        try {
            return LocalStorageResult.of(clientFileChain.getLastEntry(backupSessionId));
        } catch (Exception e) {
            log.warn(e);
            return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.FILE_CHAIN_IO_ERROR);
        }
    }

    /**
     * Failure falls through past the catch to return false.
     */
    @Override
    public boolean clearFileChain(BackupSessionId backupSessionId) {
        try {
            clientFileChain.clearFileChain(backupSessionId);
            return true;
        } catch (Exception e) {
            log.warn(e);
        }
        return false;
    }

    /**
     * Same error mapping as getLastEntry, applied to removing the chain's last entry.
     */
    @Override
    public LocalStorageResult<FileChainEntry> removeLastEntry(BackupSessionId backupSessionId) {
        try {
            return LocalStorageResult.of(clientFileChain.removeLastEntry(backupSessionId));
        } catch (Exception e) {
            log.warn(e);
            return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.FILE_CHAIN_IO_ERROR);
        }
    }

    /**
     * The Boolean answer is wrapped as is; FILE_CHAIN_IO_ERROR only means the lookup threw.
     */
    @Override
    public LocalStorageResult<Boolean> hasChecksum(BackupSessionId backupSessionId, MD5Value blockChecksum) {
        try {
            return LocalStorageResult.of(clientFileChain.hasChecksum(backupSessionId, blockChecksum));
        } catch (Exception e) {
            log.warn(e);
            return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.FILE_CHAIN_IO_ERROR);
        }
    }

    @Override
    public LocalStorageResult<Boolean> fileChainExists(BackupSessionId backupSessionId) {
        try {
            return LocalStorageResult.of(clientFileChain.fileChainExists(backupSessionId));
        } catch (Exception e) {
            log.warn(e);
            return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.FILE_CHAIN_IO_ERROR);
        }
    }

    /**
     * Returns null when the iterator cannot be made, so callers must check for null rather than
     * for a status.
     */
    @Override
    public ClientFileChainIterator fileChainIterator(BackupSessionId backupSessionId) {
        try {
            return clientFileChain.fileChainIterator(backupSessionId);
        } catch (Exception e) {
            log.warn(e);
            return null;
        }
    }
}
