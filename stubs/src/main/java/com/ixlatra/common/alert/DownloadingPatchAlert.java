// Stand-in for the vendor's alert types, written from their callers.
package com.ixlatra.common.alert;

/**
 * An upgrade is being downloaded.
 */
public class DownloadingPatchAlert extends AbstractAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = DownloadingPatchAlert.class.getName();

    public DownloadingPatchAlert() {
        super(GUID, 0, 0);
    }
}
