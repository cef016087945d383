// Stand-in for the vendor's alert types, written from their callers.
package com.ixlatra.common.alert;

/**
 * An upgrade is being applied; the service restarts shortly.
 */
public class ApplyingPatchAlert extends AbstractAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = ApplyingPatchAlert.class.getName();

    public ApplyingPatchAlert() {
        super(GUID, DESKTOP, 0);
    }
}
