// Stand-in for the vendor's alert types, written from their callers.
package com.ixlatra.common.alert;

/**
 * A newer version of the service is available.
 */
public class UpdateAvailableAlert extends AbstractAlert {

    private static final long serialVersionUID = 1L;

    private final long availableVersion;

    public UpdateAvailableAlert(long availableVersion) {
        super(UpdateAvailableAlert.class.getName(), DESKTOP, 0, availableVersion);
        this.availableVersion = availableVersion;
    }

    public long getAvailableVersion() {
        return availableVersion;
    }
}
