// Stand-in for the vendor's alert types, written from their callers.
package com.ixlatra.common.alert;

/**
 * An alert the authority raises with its own text.
 */
public class CustomAlert extends AbstractAlert {

    private static final long serialVersionUID = 1L;

    public CustomAlert(String guid, String message, int flags, long expires) {
        super(guid, flags, expires, message);
    }
}
