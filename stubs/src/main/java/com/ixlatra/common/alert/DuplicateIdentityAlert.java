// Stand-in for the vendor's alert types, written from their callers.
package com.ixlatra.common.alert;

/**
 * Another device uses this device's identity.
 */
public class DuplicateIdentityAlert extends AbstractAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = DuplicateIdentityAlert.class.getName();

    public DuplicateIdentityAlert() {
        super(GUID, DESKTOP | WARNING, 0);
    }
}
