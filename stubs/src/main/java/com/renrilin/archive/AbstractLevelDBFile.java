// Stand-in for the vendor's archive library, written from its callers: a LevelDB database in one folder, opened through an IDBFactory.
package com.renrilin.archive;

import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;

public abstract class AbstractLevelDBFile implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(AbstractLevelDBFile.class, "DB:: ");

    private final File path;
    private final boolean readOnly;
    private final IDBFactory dbFactory;
    private final FileUtilityService fileUtilityService;
    private volatile IDB db;

    protected AbstractLevelDBFile(File path, boolean readOnly, IDBFactory dbFactory, FileUtilityService fileUtilityService) {
        this.path = path;
        this.readOnly = readOnly;
        this.dbFactory = dbFactory;
        this.fileUtilityService = fileUtilityService;
    }

    public File getPath() {
        return path;
    }

    public boolean isOpen() {
        return db != null;
    }

    /**
     * Does nothing when already open.
     */
    public synchronized void open() throws IOException {
        if (db == null) {
            log.info("Opening database path={} readOnly={}", path, readOnly);
            db = dbFactory.openDB(path);
        }
    }

    /**
     * Closes the database; it may be opened again.
     */
    @Override
    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public synchronized void repair() throws IOException {
        close();
        log.info("Repairing database path={}", path);
        dbFactory.repairDB(path);
    }

    /**
     * Closes the database and removes its files. Returns whether the folder is gone.
     */
    public synchronized boolean delete() {
        close();
        try {
            dbFactory.destroyDB(path);
        } catch (IOException e) {
            log.warn("Unable to delete database path={}", path, e);
        }
        return !fileUtilityService.exists(path.toPath());
    }

    protected IDB getDB() {
        IDB openDb = db;
        if (openDb == null) {
            throw new IllegalStateException("Database is not open: " + path);
        }
        return openDb;
    }

    /**
     * Typed entries over a raw iterator; the subclass decodes keys and values.
     */
    public abstract static class EntryIterator<K, V> implements AutoCloseable {

        private final IDBIterator iterator;

        protected EntryIterator(IDBIterator iterator) {
            this.iterator = iterator;
        }

        protected abstract K toKey(byte[] bytes) throws IOException;

        protected abstract V toValue(byte[] bytes) throws IOException;

        protected IDBIterator getIterator() {
            return iterator;
        }

        public void seekToFirst() {
            iterator.seekToFirst();
        }

        public boolean valid() {
            return iterator.valid();
        }

        public void next() {
            iterator.next();
        }

        public K key() throws IOException {
            return toKey(iterator.key());
        }

        public V value() throws IOException {
            return toValue(iterator.value());
        }

        public Map.Entry<K, V> entry() throws IOException {
            return new AbstractMap.SimpleImmutableEntry<>(key(), value());
        }

        @Override
        public void close() {
            iterator.close();
        }
    }
}
