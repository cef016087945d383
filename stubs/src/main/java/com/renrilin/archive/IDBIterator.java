// Stand-in for the vendor's archive library, written from its callers: a positioned iterator over a database.
package com.renrilin.archive;

import java.io.IOException;
import java.util.Map;

public interface IDBIterator extends AutoCloseable {

    boolean valid();

    boolean valid(boolean checkStatus);

    Map.Entry<byte[], byte[]> get() throws IOException;

    byte[] key() throws IOException;

    byte[] value() throws IOException;

    void next();

    void prev();

    void seek(byte[] key);

    void seekToFirst();

    void seekToLast();

    @Override
    void close();
}
