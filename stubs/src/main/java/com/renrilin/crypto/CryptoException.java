// Stand-in for the vendor's crypto library, written from its callers: data that could not be encrypted or decrypted.
package com.renrilin.crypto;

public class CryptoException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
