// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.handler.restoretool;

/** A restore tool did not answer as it should. */
public class RestoreToolException extends Exception {

    private static final long serialVersionUID = 1L;

    public RestoreToolException(String message) {
        super(message);
    }
}
