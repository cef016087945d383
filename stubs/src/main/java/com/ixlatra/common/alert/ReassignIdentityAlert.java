// Stand-in for the vendor's alert types, written from their callers.
package com.ixlatra.common.alert;

/**
 * This device may take over the identity of a replaced device.
 */
public class ReassignIdentityAlert extends AbstractAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = ReassignIdentityAlert.class.getName();

    public ReassignIdentityAlert() {
        super(GUID, DESKTOP, 0);
    }
}
