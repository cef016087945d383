// Stand-in for the vendor's LevelDB binding, written from its callers: a database that cannot be opened or repaired.
package com.renrilin.jna.leveldb.api;

import java.io.IOException;

public class CorruptionException extends IOException {

    public CorruptionException(String message) {
        super(message);
    }

    public CorruptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
