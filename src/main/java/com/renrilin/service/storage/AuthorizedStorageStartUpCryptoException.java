package com.renrilin.service.storage;

/**
 * Exception detail for a crypto exception during authorized storage start up.
 */
public class AuthorizedStorageStartUpCryptoException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, since it extends IllegalStateException. The underlying crypto failure is kept as
     * the cause.
     */
    public AuthorizedStorageStartUpCryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
