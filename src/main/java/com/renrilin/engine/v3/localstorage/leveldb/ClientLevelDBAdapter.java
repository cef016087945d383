/*
 * Puts a native LevelDB handle behind the IDB interface, counts mutating calls, and reopens the
 * handle once the count reaches a configured threshold. Every data call holds the read lock of a
 * ReentrantReadWriteLock while it uses db, and reopen and close take the write lock, so the handle
 * cannot be swapped under a running call. Iterators and write batches take the read lock when
 * created and keep it until they are closed. A reopen is therefore skipped while any of them is
 * open.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.IDB;
import com.renrilin.archive.IDBIterator;
import com.renrilin.archive.IDBWriteBatch;
import com.renrilin.jna.leveldb.api.DB;
import com.renrilin.jna.leveldb.api.DBFactory;
import com.renrilin.jna.leveldb.api.Options;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.properties.LongProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;

/**
 * Service that provides access to a LevelDB database with the following added features:
 * <ul>
 * <li>Transparent reopening of the database's underlying {@link DB} after an internally configured number of writes
 * <li>Locking that ensures reopens will not result in {@link RuntimeException} errors from using a closed {@link DB}
 * </ul>
 */
public class ClientLevelDBAdapter implements IDB {

    private static final Logger log = LoggerFactory.getLogger(ClientLevelDBAdapter.class, "V3E::");

    @PropertyContainer
    public static final class Properties {

        @PropertyDescription("Attempt leveldb database re-open after threshold has been exceeded.")
        @Property(name = "engine.v3.leveldb.reopendb.threshold.writecount", defaultValue = "5000000", requiresRestart = true)
        static final LongProperty reopenWriteThresholdProperty = LongProperty.create();

    }

    /**
     * This is read once per instance from the property (default 5000000), which is marked as
     * needing a restart.
     */
    private final long REOPEN_WRITE_THRESHOLD = Properties.reopenWriteThresholdProperty.getValueAsPrimitive();

    private final ReentrantReadWriteLock rwl;

    @GuardedBy("rwl")
    private final DBFactory dbFactory;

    @GuardedBy("rwl")
    private DB db;

    private final File levelDbPath;
    private final Options levelDbOptions;
    /**
     * Counts put, delete and createWriteBatch calls since construction or the last successful
     * reopen. A LongAdder lets threads increment without contention. The sum and the increment are
     * separate steps, so the count is approximate.
     */
    private final LongAdder estimatedDbWrites = new LongAdder();

    public ClientLevelDBAdapter(final DBFactory dbFactory, final File levelDbPath, final Options levelDbOptions) throws IOException {
        this(dbFactory, levelDbPath, levelDbOptions, new ReentrantReadWriteLock());
    }

    ClientLevelDBAdapter(final DBFactory dbFactory, final File levelDbPath, final Options levelDbOptions, final ReentrantReadWriteLock rwl) throws IOException {
        this.rwl = rwl;
        this.dbFactory = dbFactory;
        this.levelDbPath = levelDbPath;
        this.levelDbOptions = levelDbOptions;
        this.db = this.dbFactory.openDB(this.levelDbPath, this.levelDbOptions);
    }

    void reopen() throws IOException {
        // tryLock is used instead of lock, so this returns at once if any thread holds the read
        // lock, including an open iterator or batch. The next counted call then retries. A thread
        // holding the read lock could never get the write lock, so a blocking lock here could
        // hang.
        boolean lockAcquired = rwl.writeLock().tryLock();
        if (lockAcquired) {
            log.info("Reopening database at levelDbPath={}", levelDbPath);
            try {
                if (db != null) {
                    db.close();
                    // The field is nulled before reopening so that, if openDB throws, close sees
                    // null and does not close the old handle again.
                    db = null;
                }
                db = dbFactory.openDB(levelDbPath, levelDbOptions);
                log.debug("Successfully reopened database at levelDbPath={}", levelDbPath);
                // Reset only after a successful open, so a failed open is retried on the next write.
                estimatedDbWrites.reset();
            }
            finally {
                rwl.writeLock().unlock();
            }
        }
        else {
            log.trace("Unable to acquire write lock for leveldb instance at levelDbPath={}", levelDbPath);
        }
    }

    /**
     * Example with threshold 5000000: the call that finds the sum at 5000000 attempts a reopen and
     * then increments. If the reopen was skipped, the sum stays at or above the threshold and
     * every later counted call tries again.
     */
    void checkDb() {
        if (estimatedDbWrites.sum() >= REOPEN_WRITE_THRESHOLD) {
            try {
                reopen();
            }
            catch (IOException e) {
                log.warn("Unable to reopen LevelDB database at levelDbPath={}", levelDbPath);
                // The exception becomes unchecked because createWriteBatch also calls checkDb and
                // declares no checked exceptions.
                throw new RuntimeException("IOException reopening database", e);
            }
        }
        estimatedDbWrites.increment();
    }

    @Override
    public void put(byte[] key, byte[] val) throws IOException, IllegalStateException {
        // checkDb runs before the read lock is taken, because reopen's tryLock of the write lock
        // would fail while this thread held the read lock.
        checkDb();
        rwl.readLock().lock();
        try {
            db.put(key, val);
        }
        finally {
            rwl.readLock().unlock();
        }
    }

    @Override
    public IDBWriteBatch createWriteBatch() {
        checkDb();
        ReentrantReadWriteLock.ReadLock readLock = rwl.readLock();
        readLock.lock();
        // Ownership of the read lock passes to the batch and is released only by the batch's
        // close. An unclosed batch blocks every reopen, and it makes close wait.
        return new ClientLevelDBWriteBatchAdapter(db.createWriteBatch(), readLock);
    }

    @Override
    public void write(IDBWriteBatch batch) throws IOException {
        if (!(batch instanceof ClientLevelDBWriteBatchAdapter)) {
            String className = IDBWriteBatch.class.getSimpleName();
            throw new IllegalArgumentException(className + " must be an instance of " + ClientLevelDBWriteBatchAdapter.class.getName());
        }
        // No lock or checkDb is needed here, because the batch already holds the read lock from
        // createWriteBatch, where it was also counted.
        db.write(((ClientLevelDBWriteBatchAdapter) batch).getWriteBatch());
    }

    @Override
    public void delete(byte[] key) throws IOException {
        checkDb();
        rwl.readLock().lock();
        try {
            db.delete(key);
        }
        finally {
            rwl.readLock().unlock();
        }
    }

    @Override
    public byte[] get(byte[] key) throws IOException {
        // Reads take the read lock but skip checkDb, so they neither count toward a reopen nor
        // trigger one.
        rwl.readLock().lock();
        try {
            return db.get(key);
        }
        finally {
            rwl.readLock().unlock();
        }

    }

    @Override
    public IDBIterator iterator() {
        ReentrantReadWriteLock.ReadLock readLock = rwl.readLock();
        readLock.lock();
        // As with write batches, the iterator now owns this read hold and releases it in its
        // close.
        return new ClientLevelDBIteratorAdapter(db.iterator(), readLock);
    }

    @Override
    public void close() {
        // Unlike reopen, this blocks until every open iterator and batch has been closed.
        rwl.writeLock().lock();
        try {
            if (db != null) {
                db.close();
            }
        }
        finally {
            rwl.writeLock().unlock();
        }
    }

    @Override
    public void compact() {
        rwl.readLock().lock();
        try {
            db.compact();
        }
        finally {
            rwl.readLock().unlock();
        }
    }

    @Override
    public void compactRange(byte[] startKey, byte[] limitKey) {
        rwl.readLock().lock();
        try {
            db.compactRange(startKey, limitKey);
        }
        finally {
            rwl.readLock().unlock();
        }
    }

    @Override
    public long getApproximateSize(byte[] startKey, byte[] limitKey) {
        rwl.readLock().lock();
        try {
            return db.getApproximateSize(startKey, limitKey);
        }
        finally {
            rwl.readLock().unlock();
        }
    }

    @Override
    public boolean isReadOnly() {
        rwl.readLock().lock();
        try {
            return db.isReadOnly();
        }
        finally {
            rwl.readLock().unlock();
        }

    }

    @Override
    public long size() {
        rwl.readLock().lock();
        try {
            return db.size();
        }
        finally {
            rwl.readLock().unlock();
        }
    }
}
