// Stand-in for the vendor's archive library, written from its callers: changes written together by IDB.write.
package com.renrilin.archive;

public interface IDBWriteBatch extends AutoCloseable {

    void put(byte[] key, byte[] val);

    void delete(byte[] key);

    void clear();

    int size();

    boolean isEmpty();

    @Override
    void close();
}
