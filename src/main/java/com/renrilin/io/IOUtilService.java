package com.renrilin.io;

import java.io.Closeable;

/**
 * IOUtil as an instance, so callers can substitute it.
 */
public class IOUtilService {

    public void close(Closeable c) {
        IOUtil.close(c);
    }
}
