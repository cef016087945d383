// Stand-in for the vendor's alert types, written from their callers.
package com.ixlatra.common.alert;

/**
 * This device took over the identity of a replaced device.
 */
public class ReassignIdentityDoneAlert extends AbstractAlert {

    private static final long serialVersionUID = 1L;

    public ReassignIdentityDoneAlert() {
        super(ReassignIdentityDoneAlert.class.getName(), 0, 0);
    }
}
