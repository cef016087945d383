// Stand-in for the vendor's crypto library, written from its callers: a JCE failure carried out of a crypto callback.
package com.renrilin.crypto.jce;

public class Code42JceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public Code42JceException(Throwable cause) {
        super(cause);
    }
}
