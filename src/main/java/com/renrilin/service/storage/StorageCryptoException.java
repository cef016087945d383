package com.renrilin.service.storage;

/**
 * The storage can't be read with the data protector at hand: it was protected with another key.
 */
public class StorageCryptoException extends RuntimeException {

    private static final long serialVersionUID = -1948231569113805473L;

    public StorageCryptoException(String message) {
        super(message);
    }

    public StorageCryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
