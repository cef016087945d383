// Stand-in for the vendor's LevelDB binding, written from its callers: opens databases with org.iq80.leveldb.
package com.renrilin.jna.leveldb.api;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;

import org.iq80.leveldb.impl.DbImpl;
import org.iq80.leveldb.impl.Iq80DBFactory;

public final class DBFactory {

    public static final DBFactory INSTANCE = new DBFactory();

    private DBFactory() {
    }

    /**
     * A database that is locked, unreadable or made with another comparator throws IOException;
     * one whose files can't be read back throws CorruptionException.
     */
    public DB openDB(File path, Options options) throws IOException {
        try {
            return new DB(new DbImpl(options.toIq80Options(), path), path, options);
        } catch (OverlappingFileLockException e) {
            throw new IOException("Database is already open: " + path, e);
        } catch (RuntimeException e) {
            if (e instanceof IllegalArgumentException && String.valueOf(e.getMessage()).contains("comparator")) {
                throw new IOException("Database was made with another comparator: " + path, e);
            }
            throw new CorruptionException("Unable to open database: " + path, e);
        } catch (FileNotFoundException e) {
            // LevelDB reports a CURRENT that names a missing manifest as corruption.
            if (!new File(path, Files.readString(new File(path, "CURRENT").toPath()).trim()).exists()) {
                throw new CorruptionException("CURRENT names a missing manifest: " + path, e);
            }
            throw e;
        }
    }

    public void destroyDB(File path, Options options) throws IOException {
        Iq80DBFactory.factory.destroy(path, options.toIq80Options());
    }

    /**
     * org.iq80.leveldb can't repair, so a repair reports the database as still corrupt.
     */
    public void repairDB(File path, Options options) throws IOException {
        throw new CorruptionException("Unable to repair database: " + path);
    }
}
