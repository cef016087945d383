// Stand-in for the vendor's archive library, written from its callers: a key-value database.
package com.renrilin.archive;

import java.io.IOException;

public interface IDB {

    void put(byte[] key, byte[] val) throws IOException;

    IDBWriteBatch createWriteBatch();

    void write(IDBWriteBatch batch) throws IOException;

    void delete(byte[] key) throws IOException;

    byte[] get(byte[] key) throws IOException;

    IDBIterator iterator();

    void close();

    void compact();

    void compactRange(byte[] startKey, byte[] limitKey);

    long getApproximateSize(byte[] startKey, byte[] limitKey);

    boolean isReadOnly();

    long size();
}
