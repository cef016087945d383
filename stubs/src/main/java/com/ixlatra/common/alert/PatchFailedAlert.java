// Stand-in for the vendor's alert types, written from their callers.
package com.ixlatra.common.alert;

/**
 * An upgrade could not be applied.
 */
public class PatchFailedAlert extends AbstractAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = PatchFailedAlert.class.getName();

    public PatchFailedAlert() {
        super(GUID, DESKTOP | WARNING, 0);
    }
}
