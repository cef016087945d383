// Stand-in for the vendor's file chain library, written from its callers: per-session chains of backed-up files kept in the shared LevelDB store.
package com.renrilin.engine.v3.filechain;

import com.renrilin.archive.IDBIterator;

import java.io.IOException;

/**
 * A byte-keyed store that virtual tables and file chains share, each under its own key prefix.
 */
public interface IKeyValueStore {

    byte[] get(byte[] key) throws IOException;

    void put(byte[] key, byte[] value) throws IOException;

    void delete(byte[] key) throws IOException;

    IDBIterator iterator();

    /**
     * Logs which table owns a key prefix, to read dumps and logs by.
     */
    void logVirtualTableLegend(String tableName, byte prefix);

    void logVirtualTableLegend(String tableName, byte[] prefix);
}
