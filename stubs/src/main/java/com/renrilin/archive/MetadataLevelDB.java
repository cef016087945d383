// Stand-in for the vendor's archive library, written from its callers: the LevelDB key-value store that virtual tables share.
package com.renrilin.archive;

import com.renrilin.engine.v3.filechain.IKeyValueStore;
import com.renrilin.engine.v3.localstorage.leveldb.ClientLevelDBFactory;
import com.renrilin.io.FileUtilityService;
import com.renrilin.jna.leveldb.api.Options;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.io.BaseEncoding;

import java.io.File;
import java.io.IOException;

public class MetadataLevelDB extends AbstractLevelDBFile implements IKeyValueStore {

    private static final Logger log = LoggerFactory.getLogger(MetadataLevelDB.class, "DB:: ");

    public MetadataLevelDB(File path, boolean readOnly) {
        this(path, readOnly, new ClientLevelDBFactory(Options.builder().createIfMissing(true).readOnly(readOnly).build()),
                new FileUtilityService());
    }

    public MetadataLevelDB(File path, boolean readOnly, IDBFactory dbFactory, FileUtilityService fileUtilityService) {
        super(path, readOnly, dbFactory, fileUtilityService);
    }

    @Override
    public byte[] get(byte[] key) throws IOException {
        return getDB().get(key);
    }

    @Override
    public void put(byte[] key, byte[] value) throws IOException {
        getDB().put(key, value);
    }

    @Override
    public void delete(byte[] key) throws IOException {
        getDB().delete(key);
    }

    @Override
    public IDBIterator iterator() {
        return getDB().iterator();
    }

    @Override
    public void logVirtualTableLegend(String tableName, byte prefix) {
        logVirtualTableLegend(tableName, new byte[] {prefix});
    }

    @Override
    public void logVirtualTableLegend(String tableName, byte[] prefix) {
        log.debug("Virtual table {} uses key prefix {} in {}", tableName, BaseEncoding.base16().encode(prefix), getPath());
    }
}
