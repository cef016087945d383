/*
 * Holds one file chain record: the transaction type, the FileId it concerns and a rolling MD5
 * checksum. These are read back through getters only, since no setters exist.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

public class FileChainEntry {
    private IFileChain.TxType txType;
    private FileId fileId;
    private MD5Value rollingChecksum;

    public FileChainEntry(IFileChain.TxType txType, FileId fileId, MD5Value rollingChecksum) {
        this.txType = txType;
        this.fileId = fileId;
        this.rollingChecksum = rollingChecksum;
    }

    public IFileChain.TxType getTxType() {
        return txType;
    }

    public FileId getFileId() {
        return fileId;
    }

    public MD5Value getRollingChecksum() {
        return rollingChecksum;
    }
}
