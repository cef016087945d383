// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.util;

/** A block handler could not take a block; the cutting of the file stops. */
public class RabinBlockHandlerException extends Exception {

    private static final long serialVersionUID = 1L;

    public RabinBlockHandlerException() {
        super();
    }
}
