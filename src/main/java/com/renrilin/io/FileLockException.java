package com.renrilin.io;

import java.io.IOException;

/**
 * The file is locked by another process.
 */
public class FileLockException extends IOException {
    private static final long serialVersionUID = 1L;

    public FileLockException(String message) {
        super(message);
    }
}
