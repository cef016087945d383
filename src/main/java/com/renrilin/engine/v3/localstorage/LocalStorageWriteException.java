package com.renrilin.engine.v3.localstorage;

/**
 * A write to the engine's local storage failed.
 */
public class LocalStorageWriteException extends RuntimeException {

    private static final long serialVersionUID = 7351624083395317204L;

    public LocalStorageWriteException(String message) {
        super(message);
    }
}
