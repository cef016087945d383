// Stand-in for the vendor's LevelDB binding, written from its callers: an open database, handed on to org.iq80.leveldb.
package com.renrilin.jna.leveldb.api;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.iq80.leveldb.DBException;
import org.iq80.leveldb.Range;
import org.iq80.leveldb.WriteOptions;
import org.iq80.leveldb.impl.DbConstants;
import org.iq80.leveldb.impl.DbImpl;
import org.iq80.leveldb.util.Slices;

public final class DB implements AutoCloseable {

    private final DbImpl db;
    private final File path;
    private final boolean readOnly;
    private final WriteOptions writeOptions;

    DB(DbImpl db, File path, Options options) {
        this.db = db;
        this.path = path;
        this.readOnly = options.isReadOnly();
        this.writeOptions = new WriteOptions().sync(options.isSync());
    }

    public void put(byte[] key, byte[] value) throws IOException {
        checkWritable();
        try {
            db.put(key, value, writeOptions);
        } catch (DBException e) {
            throw new IOException("Unable to put into " + path, e);
        }
    }

    public byte[] get(byte[] key) throws IOException {
        try {
            return db.get(key);
        } catch (DBException e) {
            throw new IOException("Unable to get from " + path, e);
        }
    }

    public void delete(byte[] key) throws IOException {
        checkWritable();
        try {
            db.delete(key, writeOptions);
        } catch (DBException e) {
            throw new IOException("Unable to delete from " + path, e);
        }
    }

    public WriteBatch createWriteBatch() {
        return new WriteBatch();
    }

    public void write(WriteBatch batch) throws IOException {
        checkWritable();
        try (org.iq80.leveldb.WriteBatch iq80Batch = db.createWriteBatch()) {
            batch.applyTo(iq80Batch);
            db.write(iq80Batch, writeOptions);
        } catch (DBException e) {
            throw new IOException("Unable to write to " + path, e);
        }
    }

    public DBIterator iterator() {
        return new DBIterator(db.iterator());
    }

    @Override
    public void close() {
        db.close();
    }

    public void compact() {
        compactRange(null, null);
    }

    /**
     * A null bound stands for the first or last key in the database.
     */
    public void compactRange(byte[] startKey, byte[] limitKey) {
        try (DBIterator it = iterator()) {
            if (startKey == null) {
                it.seekToFirst();
                startKey = it.valid() ? it.key() : null;
            }
            if (limitKey == null) {
                it.seekToLast();
                limitKey = it.valid() ? it.key() : null;
            }
        }
        if (startKey == null || limitKey == null) {
            return;
        }
        db.flushMemTable();
        for (int level = 0; level < DbConstants.NUM_LEVELS - 1; level++) {
            db.compactRange(level, Slices.wrappedBuffer(startKey), Slices.wrappedBuffer(limitKey));
        }
    }

    public long getApproximateSize(byte[] startKey, byte[] limitKey) {
        return db.getApproximateSizes(new Range(startKey, limitKey));
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Bytes of the database's files on disk.
     */
    public long size() {
        File[] files = path.listFiles();
        long size = 0;
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }

    private void checkWritable() {
        if (readOnly) {
            throw new IllegalStateException("Database is open read-only: " + path);
        }
    }
}
