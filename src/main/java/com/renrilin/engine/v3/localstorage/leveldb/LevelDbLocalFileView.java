/*
 * Stores a LocalFile per file path in LocalFileViewVirtualTable, converting to and from the
 * protobuf record through LocalStorageAdapter. It also walks paths in table key order, optionally
 * limited to those that start with a root path. IOExceptions are logged with the path and reported
 * as false or LOCAL_FILE_VIEW_IO_ERROR.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.engine.v3.localstorage.ILocalFilePathIterator;
import com.renrilin.engine.v3.localstorage.ILocalFileView;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage;

import java.io.IOException;

public class LevelDbLocalFileView implements ILocalFileView {

    private final static Logger log = LoggerFactory.getLogger(LevelDbLocalFileView.class);

    private final LocalFileViewVirtualTable db;

    public LevelDbLocalFileView(LocalFileViewVirtualTable db) {
        this.db = db;
    }

    /**
     * Whatever getRecord returns is converted and wrapped directly; only an IOException becomes
     * LOCAL_FILE_VIEW_IO_ERROR.
     */
    @Override
    public LocalStorageResult<LocalFile> get(String path) {
        try {
            V3LocalStorage.LocalFileRecord dbEntry = db.getRecord(path);
            LocalFile lf = LocalStorageAdapter.toLocalFile(dbEntry);
            return LocalStorageResult.of(lf);
        } catch (IOException e) {
            log.warn("Unable to get LFV value for path={}", e, path);
            return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.LOCAL_FILE_VIEW_IO_ERROR);
        }
    }

    @Override
    public boolean put(String filePath, LocalFile localFile) {
        // The conversion runs before the try, so only the write's IOException is turned into
        // false.
        V3LocalStorage.LocalFileRecord record = LocalStorageAdapter.toLocalFileRecord(localFile);
        try {
            db.putRecord(filePath, record);
            return true;
        } catch (IOException e) {
            log.warn("Unable to persist LFV value for path={}, localFile={}", e, filePath, localFile);
            return false;
        }
    }

    @Override
    public boolean remove(String filePath) {
        try {
            db.removeRecord(filePath);
            return true;
        } catch (IOException e) {
            log.warn("Unable to remove LFV value for path={}", e, filePath);
            return false;
        }
    }

    /**
     * A null baseDirPath walks the whole table.
     */
    @Override
    public ILocalFilePathIterator pathIterator(String baseDirPath) {
        return new LevelDBLocalFilePathIterator(baseDirPath);
    }

    /**
     * Inner class that reads the outer table; it opens one table iterator when built, and close
     * releases it.
     */
    public class LevelDBLocalFilePathIterator implements ILocalFilePathIterator {
        private final LocalFileViewVirtualTable.LocalFileViewIterator dbIter;

        private final String rootPath;

        LevelDBLocalFilePathIterator(String rootPath) {
            dbIter = db.iterator();
            this.rootPath = rootPath;
        }

        @Override
        public void seekToStart() throws IOException {
            // With a root, the walk starts at the root's key bytes rather than at the table's
            // first key.
            if (rootPath == null) {
                dbIter.seekToFirst();
            } else {
                dbIter.seekToKey(LocalFileViewVirtualTable.toKeyBytes(rootPath));
            }
        }

        @Override
        public void seekToPath(String path) throws IOException {
            // Not bounded by the root: seeking to a path outside it makes valid() false straight
            // away.
            if (path == null) {
                dbIter.seekToFirst();
            } else {
                dbIter.seekToKey(LocalFileViewVirtualTable.toKeyBytes(path));
            }
        }

        @Override
        public boolean valid() throws IOException {
            // With rootPath "/home/u/", key "/home/u/doc.txt" is valid but "/home/v/x" is not,
            // which ends a walk begun at the root.
            return dbIter.valid() && ((rootPath == null) || getPath().startsWith(rootPath));
        }

        @Override
        public String getPath() throws IOException {
            return dbIter.key();
        }

        @Override
        public LocalFile getRecordForPath() throws IOException {
            // Converts the value at the iterator's current position, so check valid() first.
            return LocalStorageAdapter.toLocalFile(dbIter.value());
        }

        @Override
        public void next() {
            dbIter.next();
        }

        @Override
        public void close() {
            dbIter.close();
        }
    }

    /**
     * Removes every path in the view.
     */
    @Override
    public boolean clear() {
        try {
            db.clear();
            return true;
        } catch (IOException e) {
            log.warn("Unable to clear LFV", e);
            return false;
        }
    }
}
