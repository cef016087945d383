/*
 * Cursor over local file paths that seeks, checks validity, yields each path and its LocalFile,
 * and advances.
 */
package com.renrilin.engine.v3.localstorage;

import java.io.Closeable;
import java.io.IOException;

public interface ILocalFilePathIterator extends Closeable {

    void seekToStart() throws IOException;

    void seekToPath(String path) throws IOException;

    boolean valid() throws IOException;

    String getPath() throws IOException;

    LocalFile getRecordForPath() throws IOException;

    void next();

    /**
     * Redeclared without throws, so try-with-resources need not catch IOException from close.
     */
    @Override
    void close();
}
