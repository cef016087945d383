/*
 * Opens each database path as a ClientLevelDBAdapter around the shared native DBFactory, so every
 * IDB returned gets write counting and reopening. Destroy and repair go straight to the native
 * factory, and every call uses the same options.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.IDB;
import com.renrilin.archive.IDBFactory;
import com.renrilin.jna.leveldb.api.DBFactory;
import com.renrilin.jna.leveldb.api.Options;

import java.io.File;
import java.io.IOException;

public class ClientLevelDBFactory implements IDBFactory {

    private final DBFactory dbFactory;
    private final Options levelDbOptions;

    public ClientLevelDBFactory(Options levelDbOptions) {
        this.dbFactory = DBFactory.INSTANCE;
        this.levelDbOptions = levelDbOptions;
    }

    @Override
    public IDB openDB(File path) throws IOException {
        return new ClientLevelDBAdapter(dbFactory, path, levelDbOptions);
    }

    @Override
    public void destroyDB(File path) throws IOException {
        dbFactory.destroyDB(path, levelDbOptions);
    }

    @Override
    public void repairDB(File path) throws IOException {
        dbFactory.repairDB(path, levelDbOptions);
    }

}
