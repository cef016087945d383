// Stand-in for the vendor's file chain library, written from its callers: per-session chains of backed-up files kept in the shared LevelDB store.
package com.renrilin.engine.v3.filechain;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.protos.archive.SharedArchive;

import java.io.IOException;

/**
 * Base of the file chains of one kind of chain id, kept in a FileChainFile.
 */
public abstract class FileChainBase<K extends IFileChainUid> {

    private final FileChainFile<K> fileChainFile;

    protected FileChainBase(FileChainFile<K> fileChainFile) {
        this.fileChainFile = fileChainFile;
    }

    protected void append(K uid, FileId fileId) throws IOException {
        fileChainFile.append(uid, fileId);
    }

    protected SharedArchive.FileChainEntry getLastEntry(K uid) throws IOException {
        return fileChainFile.getLastEntry(uid);
    }

    protected SharedArchive.FileChainEntry removeLastEntry(K uid) throws IOException {
        return fileChainFile.removeLastEntry(uid);
    }

    protected void clearFileChain(K uid) throws IOException {
        fileChainFile.clearFileChain(uid);
    }

    protected boolean hasChecksum(K uid, MD5Value checksum) throws IOException {
        return fileChainFile.hasChecksum(uid, checksum);
    }

    protected FileChainFile.FileChainIterator<K> iterator(K uid) {
        return fileChainFile.iterator(uid);
    }
}
